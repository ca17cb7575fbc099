/*
 * Wraps one LogConnection and keeps its latest reply as the command result. excuteCommand connects
 * on demand, clears the result and then sends. The connection's reader thread fills the result
 * through socketResponse, so getCommandResult gives null until a reply arrives, and only the
 * newest chunk is kept.
 */
package com.mediatek.mtklogger.proxy.log;

public class LogInstance implements ISocketConnectionListen {
    private LogConnection mLogConnection;
    private volatile String mCommandResult;

    public LogInstance(String socketName) {
        mLogConnection = new LogConnection(socketName, this);
    }

    public boolean connectToSocket() {
        return mLogConnection.isConnected() || mLogConnection.connect();
    }

    public boolean excuteCommand(String command) {
        if (!connectToSocket()) {
            return false;
        }
        mCommandResult = null;
        return mLogConnection.sendCmd(command);
    }

    public String getCommandResult() {
        return mCommandResult;
    }

    @Override
    public void socketResponse(String message) {
        mCommandResult = message;
    }
}
