/*
 * Callback contract for receiving one response message from a socket.
 */
package com.mediatek.mtklogger.proxy.log;

public interface ISocketConnectionListen {
    public void socketResponse(String message);
}
