// Stand-in log daemon: `java stubs/LogDaemon.java NAME` listens on a free loopback port, writes the
// port to java.io.tmpdir/NAME and answers each command it reads with the command followed by ",1".
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LogDaemon {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Files.writeString(Paths.get(System.getProperty("java.io.tmpdir"), args[0]),
                String.valueOf(server.getLocalPort()));
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        byte[] buffer = new byte[1024];
        try (socket) {
            int count;
            while ((count = socket.getInputStream().read(buffer)) > 0) {
                socket.getOutputStream().write((new String(buffer, 0, count) + ",1").getBytes());
            }
        } catch (IOException e) {
            System.err.println("LogDaemon: " + e);
        }
    }
}
