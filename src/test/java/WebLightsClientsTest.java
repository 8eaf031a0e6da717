import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.swing.JColorChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The three clients against the server that WebLightsServerTest starts; needs a display. */
public class WebLightsClientsTest {

    /** Passes on what a client sends to the server, keeping a copy. */
    static class Recorder extends FilterOutputStream {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();

        Recorder(OutputStream out) {
            super(out);
        }

        /**
         * FilterOutputStream passes array writes here one byte at a time, so every byte is both
         * recorded and forwarded.
         */
        public void write(int b) throws IOException {
            sent.write(b);
            out.write(b);
        }
    }

    /**
     * Polls every 100 ms and fails with the given message after 50 tries, about five seconds.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue(what, tries < 50);
            Thread.sleep(100);
        }
    }

    /** Gives an applet the code base a browser would: the server it was loaded from. */
    static void load(Applet applet) throws Exception {
        // No port, so HTTP's default 80; no parameters and no applet context.
        final URL codeBase = new URL("http://127.0.0.1/");
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
    }

    /** Moves a slider as a user's drag does: a new value, then its adjustment event. */
    static void slide(Scrollbar bar, int value) {
        // setValue fires no adjustment event, so the listeners run only on the event dispatched
        // next.
        bar.setValue(value);
        bar.dispatchEvent(new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                                              AdjustmentEvent.TRACK, value));
    }

    /**
     * A blue from the observer sets the chooser on the event thread and is not sent back; a red
     * picked in the chooser reaches the server and the observer.
     */
    static void chooserRelays(final JColorChooser jcc, Recorder recorder, Socket observer,
                              final int red, final int blue) throws Exception {
        final boolean[] offEventThread = {false};
        // Set if any change reaches the chooser off the event thread.
        jcc.getSelectionModel().addChangeListener(
                e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
        // The chooser shows four times a channel's value, so blue 40 waits for 160.
        WebLightsServerTest.send(observer, 'B', blue);
        // The value follows the greeting, so once it shows, the client has read both.
        waitFor("blue from the server", () -> jcc.getColor().getBlue() == blue << 2);
        // Gives an echo time to reach the recorder before checking that nothing was sent.
        Thread.sleep(200);
        assertEquals(0, recorder.sent.size());
        assertFalse("the chooser is set on the event thread", offEventThread[0]);
        SwingUtilities.invokeAndWait(() -> jcc.setColor(new Color(red << 2, 0, blue << 2)));
        // '@' is the red channel; a chooser red of 200 arrives as 50.
        assertArrayEquals(new byte[] {'@', (byte) red}, WebLightsServerTest.read(observer, 2));
        assertEquals(red, WebLightsServer.intensity[0]);
    }

    @Test
    public void desktopClientSetsAndFollowsTheChannels() throws Exception {
        Socket observer = WebLightsServerTest.client();
        WebLightsSwing wls = new WebLightsSwing("WebLightsSwing", new String[] {"127.0.0.1"});
        Recorder recorder = new Recorder(wls.out);
        // Installed after connecting, so only what the client sends from here on is recorded.
        wls.out = recorder;
        chooserRelays(wls.jcc, recorder, observer, 50, 40);
        wls.dispose();
        observer.close();
    }

    @Test
    public void swingAppletSetsAndFollowsTheChannelsAndLeavesOnDestroy() throws Exception {
        Socket observer = WebLightsServerTest.client();
        WebLightsSwingApplet applet = new WebLightsSwingApplet();
        load(applet);
        applet.init();
        Recorder recorder = new Recorder(applet.out);
        applet.out = recorder;
        chooserRelays(applet.jcc, recorder, observer, 25, 44);
        // The server sees this local port as the remote port of its client socket.
        final int port = applet.socket.getLocalPort();
        applet.destroy();
        waitFor("server drops the applet", () -> {
            // The server's lock guards its client list while it is walked.
            synchronized (WebLightsServer.lock) {
                for (Object client : WebLightsServer.clients)
                    if (((WebLightsServer) client).socket.getPort() == port)
                        return false;
                return true;
            }
        });
        observer.close();
    }

    @Test
    public void awtAppletSlidersSetAndFollowTheChannels() throws Exception {
        Socket observer = WebLightsServerTest.client();
        final WebLightsAWTApplet applet = new WebLightsAWTApplet();
        load(applet);
        applet.setSize(400, 200);
        applet.init();
        Recorder recorder = new Recorder(applet.out);
        applet.out = recorder;
        // The value follows the greeting, so once it shows, the applet has read both.
        WebLightsServerTest.send(observer, 'A', 40);
        // The slider runs backwards, 63 minus the intensity: green 40 shows as 23, and blue at 13
        // sends 50.
        waitFor("green slider from the server", () -> applet.brightness[1].getValue() == 23);
        assertEquals(0, recorder.sent.size());
        Scrollbar blue = applet.brightness[2];
        slide(blue, 13);
        assertArrayEquals(new byte[] {'B', 50}, WebLightsServerTest.read(observer, 2));
        assertEquals(50, WebLightsServer.intensity[2]);
        slide(blue, 12);
        assertArrayEquals(new byte[] {'B', 51}, WebLightsServerTest.read(observer, 2));
        // Only the two drags were sent; the value that came from the server was not echoed.
        assertArrayEquals(new byte[] {'B', 50, 51}, recorder.sent.toByteArray());
        applet.destroy();
        observer.close();
    }
}
