/*
 * Robolectric tests that drive ProxyService only through command intents and check the CMD_RESULT
 * of the reply broadcast. The file operations answer "1" on success and "0" on refusal or failure;
 * sendCommand answers with the daemon's reply. Files live in a temporary folder for each test. The
 * socket tests first start LogDaemon on a thread and wait for its port file.
 */
package com.mediatek.mtklogger.proxy;

import static com.mediatek.mtklogger.proxy.ProxyServiceStart.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh service, and
     * tearDown destroys it.
     */
    private ServiceController<ProxyService> mController = Robolectric.buildService(ProxyService.class).create();

    @After
    public void tearDown() {
        mController.destroy();
    }

    private String send(String operate, String target, String value) throws Exception {
        return ProxyServiceStart.send(mController.get(), command(operate, target, value));
    }

    private File write(String name, String text) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * The copy follows file events asynchronously. This polls up to 100 times every 100 ms, about
     * 10 seconds, then asserts, so a timeout fails and shows both texts.
     */
    private void awaitText(File file, String text) throws Exception {
        for (int i = 0; i < 100 && !text.equals(Files.readString(file.toPath())); i++) {
            Thread.sleep(100);
        }
        assertEquals(text, Files.readString(file.toPath()));
    }

    private String startDaemon() throws Exception {
        // nanoTime keeps names unique, so separate runs never share a port file in tmpdir.
        String name = "logd" + System.nanoTime();
        Thread daemon = new Thread(() -> {
            try {
                // LogDaemon sits in the default package and is loaded by name. Its main never
                // returns, so the thread is marked daemon and does not keep the JVM alive.
                Class.forName("LogDaemon").getMethod("main", String[].class).invoke(null, (Object) new String[] {name});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        daemon.setDaemon(true);
        daemon.start();
        File portFile = new File(System.getProperty("java.io.tmpdir"), name);
        // File.length returns 0 while the file is missing or still empty, so the loop ends once
        // the daemon has written its port.
        while (portFile.length() == 0) {
            Thread.sleep(10);
        }
        return name;
    }

    @Test
    public void copyFileCopiesSourceOverTarget() throws Exception {
        File source = write("source", "log");
        File copy = write("copy", "old");
        // The copy must replace the existing "old" text.
        assertEquals("1", send("copyFile", source.getPath(), copy.getPath()));
        assertEquals("log", Files.readString(copy.toPath()));
        assertEquals("0", send("copyFile", source.getPath(), ""));
        // A missing source also gives "0".
        assertEquals("0", send("copyFile", source.getPath() + ".missing", copy.getPath()));
    }

    @Test
    public void monitorFileKeepsCopyUpToDate() throws Exception {
        File source = write("source", "first");
        File copy = new File(mFolder.getRoot(), "copy");
        assertEquals("1", send("monitorFile", source.getPath(), copy.getPath()));
        // monitorFile copies the source right away, before any change.
        assertEquals("first", Files.readString(copy.toPath()));
        write("source", "second");
        awaitText(copy, "second");
        // An empty target is refused even for monitorFile.
        assertEquals("0", send("monitorFile", source.getPath(), ""));
    }

    @Test
    public void restartRearmsMonitorFromPreferences() throws Exception {
        File source = write("source", "first");
        File copy = new File(mFolder.getRoot(), "copy");
        assertEquals("1", send("monitorFile", source.getPath(), copy.getPath()));
        // The service is destroyed and rebuilt. A null intent must still produce a "1" broadcast
        // and resume copying, so the monitor setup outlives the service instance.
        mController.destroy();
        mController = Robolectric.buildService(ProxyService.class).create();
        assertEquals("1", ProxyServiceStart.send(mController.get(), null));
        write("source", "second");
        awaitText(copy, "second");
    }

    @Test
    public void unknownOperateAndOtherActionAreRefused() throws Exception {
        File source = write("source", "log");
        File copy = new File(mFolder.getRoot(), "copy");
        // Sent with a different action first. Later in this test the copy must still not exist.
        mController.get().onStartCommand(command("copyFile", source.getPath(), copy.getPath()).setAction("other"), 0, 1);
        // send counts broadcasts only after this point, so this "0" comes from the unknown operate
        // "deleteFile".
        assertEquals("0", send("deleteFile", source.getPath(), copy.getPath()));
        assertFalse(copy.exists());
    }

    @Test
    public void connectSocketReachesRunningDaemon() throws Exception {
        assertEquals("1", send("connectSocket", startDaemon(), null));
        // A fresh name has no port file, so the connection fails.
        assertEquals("0", send("connectSocket", "logd" + System.nanoTime(), null));
        assertEquals("0", send("connectSocket", "", null));
    }

    @Test
    public void sendCommandBroadcastsDaemonReply() throws Exception {
        String name = startDaemon();
        // The daemon appends ",1" to each command, so "start,1" is its raw reply passed through in
        // CMD_RESULT.
        assertEquals("start,1", send("sendCommand", name, "start"));
        assertEquals("stop,1", send("sendCommand", name, "stop"));
        // An empty command gives "0" instead of a daemon reply.
        assertEquals("0", send("sendCommand", name, ""));
    }
}
