/*
 * Robolectric test run from the command line. It creates a ProxyService, sends one command built
 * from the system properties operate, target and value, and prints the CMD_RESULT of the reply
 * broadcast. It then waits the given number of seconds before it destroys the service.
 * ProxyServiceTest reuses command and send.
 */
package com.mediatek.mtklogger.proxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceStart {
    @Test
    public void start() throws Exception {
        ServiceController<ProxyService> controller = Robolectric.buildService(ProxyService.class).create();
        Intent intent = command(System.getProperty("operate"), System.getProperty("target"),
                System.getProperty("value"));
        System.out.println("CMD_RESULT = " + send(controller.get(), intent));
        // Integer.getInteger gives 0 when "seconds" is unset, so the run does not wait.
        Thread.sleep(1000L * Integer.getInteger("seconds", 0));
        controller.destroy();
    }

    static Intent command(String operate, String target, String value) {
        return new Intent("com.mediatek.mtklogger.proxy.COMMAND").putExtra("CMD_OPERATE", operate)
                .putExtra("CMD_TARGET", target).putExtra("CMD_VALUE", value);
    }

    static String send(ProxyService service, Intent intent) throws InterruptedException {
        List<Intent> broadcasts = shadowOf(service.getApplication()).getBroadcastIntents();
        // The count is taken before the command, so only a broadcast added afterwards counts as
        // the reply.
        int count = broadcasts.size();
        service.onStartCommand(intent, 0, 1);
        // Polls up to 300 times every 100 ms, so it gives up after about 30 seconds.
        for (int i = 0; i < 300 && broadcasts.size() == count; i++) {
            Thread.sleep(100);
        }
        // Gives null when no broadcast arrived, otherwise the extra of the first broadcast added
        // after the command.
        return broadcasts.size() == count ? null : broadcasts.get(count).getStringExtra("CMD_RESULT");
    }
}
