// Stand-in for the device's local sockets: a Robolectric shadow of android.net.LocalSocket that
// connects to the loopback port written in the file java.io.tmpdir/NAME (see LogDaemon).
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Android's LocalSocket opens a Unix-domain socket by name and namespace; this shadow ignores the
 * namespace and uses TCP.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private Socket mSocket;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        String port = Files.readString(Paths.get(System.getProperty("java.io.tmpdir"), endpoint.getName()));
        mSocket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (mSocket != null) {
            mSocket.close();
        }
    }
}
