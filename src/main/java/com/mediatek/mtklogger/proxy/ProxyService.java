/*
 * Runs a background service that takes command intents, queues them onto a single handler thread,
 * and answers each with a result broadcast. onStartCommand posts each intent as message 1, and
 * ServiceHandler passes it to dealWithCommands. That method checks the operation, then either
 * watches a file, copies a file once, or does socket work through LogManager. The monitored and
 * copy-to paths are saved in shared preferences, so a restart with a null intent can rebuild the
 * same monitor. One looper thread runs every command, so a slow sendCommand delays all commands
 * queued behind it.
 */
package com.mediatek.mtklogger.proxy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.mediatek.mtklogger.proxy.log.LogInstance;
import com.mediatek.mtklogger.proxy.utils.FileMonitor;
import com.mediatek.mtklogger.proxy.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ProxyService extends Service {

    /**
     * Keeps one LogInstance per socket name for the service's lifetime; it is created in onCreate.
     */
    private LogManager mLogManager;
    /**
     * Holds the single active watcher, which each monitorFile command replaces and onDestroy
     * stops.
     */
    private FileMonitor mFileMonitor;
    private SharedPreferences mSharedPreferences;

    /**
     * Posts to a dedicated HandlerThread so that command work stays off the main thread.
     */
    private Handler mServiceHandler;


    public ProxyService() {
        mSharedPreferences = null;
    }

    @Override
    public void onCreate() {
        Utils.logi("MTKLoggerProxy/ProxyService", "-->onCreate()");

        // Holds the last monitor_file and copy_to_file paths, which onStartCommand reads back when
        // the system restarts the service.
        mSharedPreferences = getSharedPreferences("mtklogger_proxy_config", Context.MODE_PRIVATE);

        Utils.sApplicationContext = getApplicationContext();

        // The handler must exist before onStartCommand, which posts every command to it.
        HandlerThread handlerThread = new HandlerThread(getClass().getName());
        handlerThread.start();
        mServiceHandler = new ServiceHandler(handlerThread.getLooper());

        mLogManager = new LogManager();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.logi("MTKLoggerProxy/ProxyService", "-->onStartCommand()");
        try {
            // Raising the priority can fail with either caught exception; the service then logs a
            // warning and keeps its current priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
        } catch (IllegalArgumentException e) {
            Utils.logw("MTKLoggerProxy/ProxyService", "Set mtkloggerproxy service to foreground failed!");
        } catch (SecurityException e) {
            Utils.logw("MTKLoggerProxy/ProxyService", "Set mtkloggerproxy service to foreground failed!");
        }
        if (intent != null) { // if service is recreated by system, then intent will be null.
            mServiceHandler.obtainMessage(1, intent).sendToTarget();
        } else { // service is restarted, then check whether need to restart monitorFile.
            // The empty defaults mean nothing was ever stored, and both values must be non-empty
            // to rebuild the monitor.
            String monitorFile = mSharedPreferences.getString("monitor_file", "");
            String copyToFile = mSharedPreferences.getString("copy_to_file", "");
            if (!isStringEmpty(monitorFile) && !isStringEmpty(copyToFile)) {
                // Rebuilds the same command a client would send, so the restart goes through the
                // normal dealWithCommands path and also emits a result broadcast.
                Intent tmpInt = new Intent();
                tmpInt.setAction("com.mediatek.mtklogger.proxy.COMMAND");
                tmpInt.putExtra("CMD_OPERATE", "monitorFile");
                tmpInt.putExtra("CMD_TARGET", monitorFile);
                tmpInt.putExtra("CMD_VALUE", copyToFile);

                mServiceHandler.obtainMessage(1, tmpInt).sendToTarget();
            } else {
                Utils.logw("MTKLoggerProxy/ProxyService",
                        "The monitorFile or copyToFile is empty, No need restart Monitor!");
            }
        }

        // Only eng builds ask to be restarted after being killed; other builds return
        // START_NOT_STICKY, so the null-intent branch above serves the sticky case.
        if (Utils.BUILD_TYPE.equals("eng")) {
            return START_STICKY;
        } else {
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients talk only through intents and result broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        if (mFileMonitor != null) {
            mFileMonitor.stopWatching();
        }
        // quitSafely lets messages that are already due finish, then ends the handler thread.
        mServiceHandler.getLooper().quitSafely();

        super.onDestroy();
    }

    class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            Utils.logi("MTKLoggerProxy/ProxyService", " ServiceHandler handleMessage. What=" + what);
            switch (what) {
            // Message 1 is the only kind posted, and it carries the command Intent in obj; other
            // values are ignored.
            case 1:
                if (msg.obj instanceof Intent) {
                    dealWithCommands((Intent) (msg.obj));
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs on the handler thread. Unknown actions are dropped without a response, while a missing
     * or unsupported operation gets a "0" result broadcast.
     */
    private void dealWithCommands(Intent intent) {
        String action = intent.getAction();
        if (!"com.mediatek.mtklogger.proxy.COMMAND".equalsIgnoreCase(action)) {
            Utils.logw("MTKLoggerProxy/ProxyService", "The action:" + action + " is not support!");
            return;
        }

        String cmdOperate = intent.getStringExtra("CMD_OPERATE");
        String cmdTarget = intent.getStringExtra("CMD_TARGET");
        String cmdValue = intent.getStringExtra("CMD_VALUE");
        boolean ret = false;

        Utils.logi("MTKLoggerProxy/ProxyService", "-->dealWithCommands(). Action = " + action
                + ", cmdOperate = " + cmdOperate
                + ", cmdTarget = " + cmdTarget + ", cmdSource = " + cmdValue);

        // The operate string must appear in Utils.CMD_OPERATE_SET before the case-insensitive
        // branches below are tried; a value in the set that matches no branch sends no response.
        if (isStringEmpty(cmdOperate) || (!Utils.CMD_OPERATE_SET.contains(cmdOperate))) {
            Utils.logw("MTKLoggerProxy/ProxyService", "The command operate is empty or not support, just return!");
            doResponse(intent, false);
            return;
        }

        // local deal with commands
        if ("monitorFile".equalsIgnoreCase(cmdOperate)) {
            ret = doMonitorFile(cmdTarget, cmdValue);
            doResponse(intent, ret);
        } else if ("copyFile".equalsIgnoreCase(cmdOperate)) {
            // CMD_TARGET is the source and CMD_VALUE the destination, the same order doMonitorFile
            // uses.
            ret = Utils.doCopy(cmdTarget, cmdValue);
            doResponse(intent, ret);
        } else if ("connectSocket".equalsIgnoreCase(cmdOperate)) {
            if (isStringEmpty(cmdTarget)) {
                Utils.logw("MTKLoggerProxy/ProxyService",
                        "The socket_name for " + cmdOperate + " is empty, ingnore!");
                doResponse(intent, false);
                return;
            }
            ret = mLogManager.connectToSocket(cmdTarget);
            doResponse(intent, ret);
        } else if ("sendCommand".equalsIgnoreCase(cmdOperate)) {
            if (isStringEmpty(cmdTarget) || isStringEmpty(cmdValue)) {
                Utils.logw("MTKLoggerProxy/ProxyService",
                        "The socket_name or command_str for " + cmdOperate + " is empty, ingnore!");
                doResponse(intent, false);
                return;
            }
            // A null result means no reply arrived within the timeout, and it is reported as "0".
            // Any other string, including the "0" from a failed send, is passed through as
            // CMD_RESULT.
            String sendResult = mLogManager.sendCommand(cmdTarget, cmdValue);
            if (sendResult == null) {
                doResponse(intent, false);
            } else {
                doResponse(intent, sendResult);
            }
        }
    }

    /**
     * Encodes success as "1" and failure as "0" in CMD_RESULT.
     */
    private void doResponse(Intent intent, boolean result) {
        String responseStr = result ? "1" : "0";
        doResponse(intent, responseStr);
    }

    private void doResponse(Intent intent, String resultStr) {
        Intent broadCastIntent = new Intent("com.mediatek.mtklogger.proxy.COMMAND_RESULT");
        // Copying the request extras echoes CMD_OPERATE, CMD_TARGET and CMD_VALUE back, so a
        // listener can match the result to its request.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            broadCastIntent.putExtras(extras);
        }
        // Written after the copy, so it replaces any CMD_RESULT the request itself carried.
        broadCastIntent.putExtra("CMD_RESULT", resultStr);

        Utils.logi("MTKLoggerProxy/ProxyService",
                "-->doResponse(). Action = com.mediatek.mtklogger.proxy.COMMAND_RESULT, CMD_RESULT = "
                + resultStr);
        Utils.sendBroadCast(broadCastIntent);

    }

    private boolean doMonitorFile(final String monitorFilePath, final String copyToFilePath) {
        if (isStringEmpty(monitorFilePath) || isStringEmpty(copyToFilePath)) {
            Utils.logw("MTKLoggerProxy/ProxyService", "The monitorFile or copyToFile is empty, just return!");
            return false;
        }

        // Saved before watching starts, so a later restart can rebuild this monitor from
        // preferences.
        mSharedPreferences.edit().putString("monitor_file", monitorFilePath).apply();
        mSharedPreferences.edit().putString("copy_to_file", copyToFilePath).apply();
        // Stopping the old watcher keeps at most one monitor active, so only the newest pair of
        // paths is followed.
        if (mFileMonitor != null) {
            mFileMonitor.stopWatching();
        }

        // This first copy brings the destination up to date before any change. Its result is not
        // checked, so the method returns true even if the copy fails.
        Utils.doCopy(monitorFilePath, copyToFilePath);
        mFileMonitor = new FileMonitor(monitorFilePath, FileObserver.MODIFY) {
            @Override
            protected void notifyModified() {
                try {
                    // Waits one second after a modify event before copying; an interruption is
                    // printed and the copy still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Utils.doCopy(monitorFilePath, copyToFilePath);
            }
        };
        mFileMonitor.startWatching();

        return true;
    }

    private boolean isStringEmpty(String str) {
        return ((str == null) ? true : str.isEmpty());
    }

    /**
     * Keyed by socket name. Instances are created lazily and reused, so repeated connectSocket or
     * sendCommand calls for one name share a single LogInstance.
     */
    class LogManager {
        Map<String, LogInstance> mLogArray;

        public LogManager() {
            mLogArray = new HashMap<String, LogInstance>();
        }

        private LogInstance getLogInstance(final String socketName) {
            LogInstance logIns = mLogArray.get(socketName);
            if (logIns == null) {
                logIns = new LogInstance(socketName);
                mLogArray.put(socketName, logIns);
            }
            return logIns;
        }

        public boolean connectToSocket(final String socketName) {
            boolean result = true;
            LogInstance logIns = getLogInstance(socketName);

            if ((logIns == null) || (!logIns.connectToSocket())) {
                result = false;
                Utils.logw("MTKLoggerProxy/ProxyService", "connectToSocket " + socketName + " failed!");
            }
            return result;
        }

        /**
         * With sleepPeriod 500 and maxTimeOut 20000, the loop checks at most 40 times, about 20
         * seconds, and returns null if no result appears.
         */
        public synchronized String sendCommand(final String socketName, String command) {
            String result = null;
            int checkPeriod = 0;
            int sleepPeriod = 500;
            int maxTimeOut = 20000;
            LogInstance logIns = getLogInstance(socketName);

            // A failed send returns "0" at once, without polling.
            if ((logIns == null) || (!logIns.excuteCommand(command))) {
                Utils.logw("MTKLoggerProxy/ProxyService", "Send " + command + " to " + socketName + " failed!");
                result = "0";
                return result;
            }

            // Poll for the command result until it arrives or the timeout runs out
            checkPeriod = maxTimeOut;
            while ((result == null) && (checkPeriod > 0)) {
                // The result is read before the sleep, so a non-null result ends the loop, but the
                // thread still sleeps one 500 ms period before returning.
                result = logIns.getCommandResult();
                try {
                    Thread.sleep(sleepPeriod);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                checkPeriod = checkPeriod - sleepPeriod;
            }

            Utils.logi("MTKLoggerProxy/ProxyService", command + " to " + socketName + " result is " + result);
            return result;
        }

    }
}
