// The browser's part for the two applets, and no more: loads CLASS from the code base URL over
// HTTP, gives it a stub whose code base is that URL, sizes it, shows it in a Frame and starts it.
// Run as: java examples/AppletHost.java CLASS CODEBASE WIDTH HEIGHT
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLClassLoader;

@SuppressWarnings("removal")
public class AppletHost {

    public static void main(String[] args) throws Exception {
        final URL codeBase = new URL(args[1]);
        // The parent loader is asked first, so only classes it lacks are fetched from the code
        // base.
        ClassLoader loader = new URLClassLoader(new URL[] {codeBase});
        final Applet applet =
                (Applet) loader.loadClass(args[0]).getDeclaredConstructor().newInstance();
        // Every parameter reads as null, there is no applet context, and resize requests are
        // ignored.
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        Dimension size = new Dimension(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        applet.setSize(size);
        // pack() sizes the frame from the preferred size, so WIDTH and HEIGHT hold only because of
        // this line.
        applet.setPreferredSize(size);
        final Frame frame = new Frame(args[0]);
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                applet.stop();
                applet.destroy();
                // The frame's event thread would otherwise keep the JVM running after the window
                // closes.
                System.exit(0);
            }
        });
        // init and start run on the main thread before the frame shows.
        applet.init();
        applet.start();
        // Shown on the event thread, where the Swing applet sets the values from the server.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}
