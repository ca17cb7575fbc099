/*
 * Turns FileObserver events into a single notifyModified call whenever the event bits include
 * MODIFY; subclasses choose path and mask.
 */
package com.mediatek.mtklogger.proxy.utils;

import android.os.FileObserver;

public abstract class FileMonitor extends FileObserver {
    public FileMonitor(String path, int mask) {
        super(path, mask);
    }

    @Override
    public void onEvent(int event, String path) {
        if ((event & FileObserver.MODIFY) != 0) {
            notifyModified();
        }
    }

    protected abstract void notifyModified();
}
