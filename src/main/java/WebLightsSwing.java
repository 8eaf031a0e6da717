/*
 * Runs a desktop colour chooser whose red, green and blue are kept in step with the light server
 * at port 7 on the host given as the first argument, or the local host. For each component that
 * changed, stateChanged sends a select byte ('@', 'A' or 'B') and a 0..63 value. A reader thread
 * started by the constructor decodes the server's select/value pairs and applies them to the
 * chooser on the event thread. Closing the window closes the connection and exits.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WebLightsSwing extends JFrame
                         implements ChangeListener, WindowListener, Runnable {
    Socket socket;
    InputStream in;
    OutputStream out;
    JColorChooser jcc;
    ColorSelectionModel csm;
    /**
     * Last value per channel, 0..63, whether sent or received; they start at 0 while the chooser
     * starts blue, so the first user change also sends blue as 63 unless a server value for
     * channel 2 arrived first.
     */
    int red, green, blue;

    public WebLightsSwing (String title, String[] args) {
        super(title);
        addWindowListener(this);
        String host = "127.0.0.1";
        if (args.length > 0)
            host = args[0];
        try {
            // If connecting fails, no chooser is created and the frame shows empty.
            socket = new Socket(host, 7);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            jcc = new JColorChooser(Color.blue);
            csm = jcc.getSelectionModel();
            csm.addChangeListener(this);
            getContentPane().add(jcc);
            new Thread(this).start();
        } catch (IOException ioe) {
            System.out.println(ioe);
        }
    }

    public static void main (final String args[]) {
        // The window is built and shown on the event thread, where the server's values are set.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                WebLightsSwing wls = new WebLightsSwing("WebLightsSwing", args);
                wls.setSize(new Dimension(500,400));
                wls.show();
            }
        });
    }

    public void run() {

        // index 3 is no channel, so values before the first select byte match no case and are
        // ignored.
        int data, index = 3;
        try {
            while (true) {
                if ((data = in.read()) == -1)
                    break;
                if (data < 64) {
                    // The chooser and the channel fields are set on the event thread, as the
                    // user's changes are, so that neither loses nor overwrites the other.
                    final int value = data, channel = index;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            switch (channel) {
                            case 0:
                                red = value;
                                csm.removeChangeListener(WebLightsSwing.this);
                                // Server values are scaled up by 4 (63 becomes 252) and the other
                                // two components are kept from the chooser's current colour;
                                // detaching the listener keeps this update from being sent back.
                                jcc.setColor(new Color(value << 2,
                                                        jcc.getColor().getGreen(),
                                                        jcc.getColor().getBlue()));
                                csm.addChangeListener(WebLightsSwing.this);
                                break;
                            case 1:
                                green = value;
                                csm.removeChangeListener(WebLightsSwing.this);
                                jcc.setColor(new Color(jcc.getColor().getRed(),
                                                        value << 2,
                                                        jcc.getColor().getBlue()));
                                csm.addChangeListener(WebLightsSwing.this);
                                break;
                            case 2:
                                blue = value;
                                csm.removeChangeListener(WebLightsSwing.this);
                                jcc.setColor(new Color(jcc.getColor().getRed(),
                                                        jcc.getColor().getGreen(),
                                                        value << 2));
                                csm.addChangeListener(WebLightsSwing.this);
                                break;
                            }
                        }
                    });
                } else
                    index = data - 64;
            }
        } catch (IOException ioe) {}
    }

    public void stateChanged(ChangeEvent e) {
        Color c = csm.getSelectedColor();
        try {
            // Each component 0..255 is shifted down to one value byte: red 200 sends '@' then 50.
            // Only components that differ from the stored value are sent, so moving red alone
            // sends one pair.
            int intensity = (c.getRed()) >> 2;
            if (red != intensity) {
                out.write('@');
                out.write(intensity);
                red = intensity;
            }
            intensity = (c.getGreen()) >> 2;
            if (green != intensity) {
                out.write('A');
                out.write(intensity);
                green = intensity;
            }
            intensity = (c.getBlue()) >> 2;
            if (blue != intensity) {
                out.write('B');
                out.write(intensity);
                blue = intensity;
            }
        } catch (IOException ioe) {
            System.out.println(ioe);
        }
    }

    // WindowListener overrides
    public void windowActivated(WindowEvent event) {}
    public void windowClosed(WindowEvent event) {}
    /**
     * Closes the connection so the server sees the client leave, then ends the process.
     */
    public void windowClosing(WindowEvent event) {
        try {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
            if (socket != null)
                socket.close();
        } catch (IOException ioe) {
            System.out.println(ioe);
        }
        System.exit(0);
    }
    public void windowDeactivated(WindowEvent event) {}
    public void windowDeiconified(WindowEvent event) {}
    public void windowIconified(WindowEvent event) {}
    public void windowOpened(WindowEvent event) {}
}
