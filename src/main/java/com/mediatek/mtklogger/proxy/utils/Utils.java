/*
 * Static helpers shared by the proxy: logging wrappers, a file copy that reports success as a
 * boolean, and a broadcast sent through a stored application context.
 */
package com.mediatek.mtklogger.proxy.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;

public class Utils {
    public static final String BUILD_TYPE = Build.TYPE;
    /**
     * The four operate names; the tests send these as the CMD_OPERATE extra.
     */
    public static final Set<String> CMD_OPERATE_SET =
            Set.of("monitorFile", "copyFile", "connectSocket", "sendCommand");

    /**
     * Must be assigned before sendBroadCast is called, which dereferences it.
     */
    public static Context sApplicationContext;

    public static void logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static boolean doCopy(String source, String target) {
        // Null or empty paths are refused before Paths.get sees them. The tests expect "0" for an
        // empty target.
        if (source == null || source.isEmpty() || target == null || target.isEmpty()) {
            logw("MTKLoggerProxy/Utils", "The source or target of copy is empty!");
            return false;
        }
        try {
            // REPLACE_EXISTING overwrites an existing target. A missing source throws
            // NoSuchFileException, an IOException, so the method returns false.
            Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            logw("MTKLoggerProxy/Utils", "Copy " + source + " to " + target + " failed: " + e);
            return false;
        }
    }

    public static void sendBroadCast(Intent intent) {
        sApplicationContext.sendBroadcast(intent);
    }
}
