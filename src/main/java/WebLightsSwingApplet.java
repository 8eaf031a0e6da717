/*
 * An applet form of the same colour chooser client. init connects to port 7 on the host the applet
 * was loaded from, adds a chooser starting at blue and starts the reader thread, and destroy
 * closes the connection. Chooser changes go out as select/value pairs for red ('@'), green ('A')
 * and blue ('B'), while server values are applied on the event thread with the listener detached
 * so they are not sent back. red, green and blue hold the last value per channel in 0..63.
 */
import java.applet.Applet;
import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JColorChooser;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WebLightsSwingApplet extends Applet
                         implements ChangeListener, Runnable {
    Socket socket;
    InputStream in;
    OutputStream out;
    JColorChooser jcc;
    ColorSelectionModel csm;
    int red, green, blue;

    /**
     * Closing the socket makes the reader thread's blocked read fail, which ends that thread
     * through its empty catch.
     */
    public void destroy() {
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
    }

    public void init() {
        try {
            // On failure the applet stays empty, out remains null and no reader starts.
            socket = new Socket(getCodeBase().getHost(), 7);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            jcc = new JColorChooser(Color.blue);
            csm = jcc.getSelectionModel();
            csm.addChangeListener(this);
            add(jcc);
            new Thread(this).start();
        } catch (IOException ioe) {
            System.out.println(ioe);
        }
    }

    public void run() {

        // index 3 matches no case, so values arriving before a select byte are skipped.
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
                                csm.removeChangeListener(WebLightsSwingApplet.this);
                                // Each server value is multiplied by 4, so 63 shows as 252; the
                                // other components come from the chooser's current colour.
                                jcc.setColor(new Color(value << 2,
                                                        jcc.getColor().getGreen(),
                                                        jcc.getColor().getBlue()));
                                csm.addChangeListener(WebLightsSwingApplet.this);
                                break;
                            case 1:
                                green = value;
                                csm.removeChangeListener(WebLightsSwingApplet.this);
                                jcc.setColor(new Color(jcc.getColor().getRed(),
                                                        value << 2,
                                                        jcc.getColor().getBlue()));
                                csm.addChangeListener(WebLightsSwingApplet.this);
                                break;
                            case 2:
                                blue = value;
                                csm.removeChangeListener(WebLightsSwingApplet.this);
                                jcc.setColor(new Color(jcc.getColor().getRed(),
                                                        jcc.getColor().getGreen(),
                                                        value << 2));
                                csm.addChangeListener(WebLightsSwingApplet.this);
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
            // A component of 255 becomes 63 after the shift; a change that leaves all three
            // shifted values equal to the stored ones sends nothing, as when red moves from 200 to
            // 202 (both give 50).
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
}
