import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalsemi.onewire.container.OneWireContainer2C;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WebLightsServerTest {

    /** What the first client on port 7 received, before any test changed a channel. */
    static byte[] greeting;

    /**
     * Starts WebLightsServer.main once a JVM, in the folder the tests run in (target/classes), as a
     * user starts it there.
     */
    static synchronized void startServer() throws Exception {
        // Later callers, including WebLightsClientsTest, reuse the running server and the greeting
        // already read.
        if (greeting != null)
            return;
        Thread server = new Thread() {
            public void run() {
                WebLightsServer.main(new String[0]);
            }
        };
        // As a daemon, the server thread, which has no stop call here, does not keep the test JVM
        // alive.
        server.setDaemon(true);
        server.start();
        // Connecting is retried every 100 ms until the server listens, for about 10 seconds (100
        // tries) before failing.
        for (int tries = 0; greeting == null; tries++) {
            try (Socket first = new Socket("127.0.0.1", 7)) {
                greeting = read(first, 8);
            } catch (ConnectException e) {
                assertTrue("the server opens port 7", tries < 100);
                Thread.sleep(100);
            }
        }
    }

    /** A client on port 7 that has read its greeting. */
    static Socket client() throws Exception {
        startServer();
        Socket socket = new Socket("127.0.0.1", 7);
        // Reads and drops the 8-byte greeting, so later reads see only relayed changes.
        read(socket, 8);
        return socket;
    }

    static byte[] read(Socket socket, int n) throws IOException {
        // Bounds each read at 5 seconds so a missing relay fails instead of hanging; at end of
        // stream read() returns -1, which shows up as byte -1.
        socket.setSoTimeout(5000);
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++)
            bytes[i] = (byte) socket.getInputStream().read();
        return bytes;
    }

    static void send(Socket socket, int... bytes) throws IOException {
        for (int b : bytes)
            socket.getOutputStream().write(b);
    }

    static void assertNothingArrives(Socket socket) throws IOException {
        // The short timeout is the passing case: any byte within 300 ms fails the test.
        socket.setSoTimeout(300);
        try {
            fail("unexpected byte " + socket.getInputStream().read());
        } catch (SocketTimeoutException e) {
        }
    }

    /**
     * The asserted positions fit 255 minus the last value: 50 gives 205, 40 gives 215.
     */
    static int wiper(int channel) {
        return ((OneWireContainer2C) WebLightsServer.containers.elementAt(channel)).getWiperPosition();
    }

    @Test
    public void newClientReceivesEveryChannelFromTheWiperPositions() throws Exception {
        startServer();
        assertArrayEquals(new byte[] {'@', 0, 'A', 0, 'B', 0, 'C', 0}, greeting);
    }

    @Test
    public void changeDrivesPotentiometerAndReachesOnlyOtherClients() throws Exception {
        Socket sender = client(), other = client();
        send(sender, 'A', 50);
        assertArrayEquals(new byte[] {'A', 50}, read(other, 2));
        assertEquals(205, wiper(1));
        assertNothingArrives(sender);
        // A bare value goes to the channel last selected, A, which already holds 50; the other
        // client must receive nothing.
        send(sender, 50);
        assertNothingArrives(other);
        // A channel with no potentiometer: its value is ignored and the sender stays connected.
        send(sender, 'D', 40, 'C', 40);
        // Receiving C here proves the unknown channel D did not drop the sender's connection.
        assertArrayEquals(new byte[] {'C', 40}, read(other, 2));
        assertEquals(215, wiper(3));
        sender.close();
        other.close();
    }

    @Test
    public void eachClientDrivesThePotentiometerItSelected() throws Exception {
        Socket a = client(), b = client();
        send(a, '@', 10);
        assertArrayEquals(new byte[] {'@', 10}, read(b, 2));
        send(b, 'B', 20);
        assertArrayEquals(new byte[] {'B', 20}, read(a, 2));
        // The bare 30 follows a's own selection '@', not b's 'B', so wiper 0 ends at 225.
        send(a, 30);
        assertArrayEquals(new byte[] {'@', 30}, read(b, 2));
        assertEquals(225, wiper(0));
        assertEquals(235, wiper(2));
        a.close();
        b.close();
    }

    @Test
    public void indexPageLoadsTheAppletFromTheSameRoot() throws Exception {
        startServer();
        // The URL has no port, so this is HTTP on port 80.
        String page = new String(new URL("http://127.0.0.1/").openStream().readAllBytes());
        assertTrue(page, page.contains(
                "<applet code=\"WebLightsAWTApplet.class\" width=\"400\" height=\"200\">"));
        HttpURLConnection applet =
                (HttpURLConnection) new URL("http://127.0.0.1/WebLightsAWTApplet.class").openConnection();
        assertEquals(200, applet.getResponseCode());
    }

    @Test
    public void withoutPropertiesFileServerShutsDown() throws Exception {
        File empty = Files.createTempDirectory("weblights").toFile();
        // A separate JVM in an empty folder, with the test classes folder as class path, finds no
        // properties file.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("").getAbsolutePath(), "WebLightsServer")
                .directory(empty).redirectErrorStream(true).start();
        // Reading to end of stream waits until the process closes its output; stderr is merged so
        // the message is caught either way.
        String output = new String(server.getInputStream().readAllBytes());
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertTrue(output, output.contains("No WebLights.properties file, shutting server down."));
        empty.delete();
    }
}
