/*
 * Opens a local socket by name, reads its replies on a background thread and hands each chunk to
 * the listener, and writes commands to the same socket. connect() stores the socket and sets
 * mConnected before it starts the reader. The reader closes the socket and clears mConnected when
 * the stream ends or a read fails, so isConnected turns false and a later connect opens a new
 * socket. sendCmd needs an earlier successful connect, because it writes to mSocket.
 */
package com.mediatek.mtklogger.proxy.log;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.mediatek.mtklogger.proxy.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class LogConnection {
    private String mSocketName;
    private ISocketConnectionListen mListener;
    private LocalSocket mSocket;
    /**
     * Volatile because the reader thread clears it while callers on other threads read it.
     */
    private volatile boolean mConnected;

    public LogConnection(String socketName, ISocketConnectionListen listener) {
        mSocketName = socketName;
        mListener = listener;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean connect() {
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress(mSocketName));
        } catch (IOException e) {
            Utils.logw("MTKLoggerProxy/LogConnection", "Connect " + mSocketName + " failed: " + e);
            return false;
        }
        mSocket = socket;
        mConnected = true;
        // The thread gets the local socket rather than the field, so a later connect cannot change
        // which socket it reads and closes.
        new Thread(() -> listen(socket)).start();
        return true;
    }

    private void listen(LocalSocket socket) {
        byte[] buffer = new byte[1024];
        try (socket) {
            InputStream inputStream = socket.getInputStream();
            int count;
            while ((count = inputStream.read(buffer)) > 0) {
                // Each read decodes at most 1024 bytes with the platform charset. A longer reply,
                // or one that arrives in pieces, reaches the listener as several calls.
                mListener.socketResponse(new String(buffer, 0, count));
            }
        } catch (IOException e) {
            Utils.logw("MTKLoggerProxy/LogConnection", "Read from " + mSocketName + " failed: " + e);
        }
        // Reached after end of stream (read returns -1) and after a failed read, once
        // try-with-resources has closed the socket.
        mConnected = false;
    }

    public boolean sendCmd(String command) {
        try {
            mSocket.getOutputStream().write(command.getBytes());
            return true;
        } catch (IOException e) {
            Utils.logw("MTKLoggerProxy/LogConnection", "Send " + command + " to " + mSocketName + " failed: " + e);
            return false;
        }
    }
}
