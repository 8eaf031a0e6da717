/*
 * Shows one vertical slider per light channel and keeps the sliders in step with a server reached
 * on port 7 of the host the applet was loaded from. Moving a slider sends a select byte ('@' plus
 * the channel) when the channel differs from the last one sent, then one value byte. A reader
 * thread started by init decodes the same framing coming back and moves the matching slider. init
 * must run first, since it creates the sliders, the streams and that thread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WebLightsAWTApplet extends Applet
                             implements AdjustmentListener, Runnable {

   /**
    * Number of channels; it sizes brightness and indexes color, which holds exactly four entries,
    * so a larger count needs more colours.
    */
   int count = 4;
   Socket socket;
   OutputStream out;
   InputStream in;
   Scrollbar[] brightness;
   Color[] color = {Color.red, Color.green, Color.blue,
                    Color.white};
   /**
    * Channel of the last select byte sent; init sets -1 so the first adjustment always sends one.
    */
   int lastIndex;
   boolean debug = false;

   public void adjustmentValueChanged (AdjustmentEvent ae) {
     
      if (!(ae.getAdjustable() instanceof Scrollbar)) return;
      Scrollbar sb = (Scrollbar)ae.getSource();
      int index;
      for (index=0; index < count; index++)
         if (sb == brightness[index])
            break;
      // A source that is not one of the sliders, or a connection that never opened, sends nothing.
      if (index >= count || out == null)
         return;
      try {
         if (index != lastIndex) {
            out.write('@' + index);
            lastIndex = index;
         }
         // Slider values grow downward, so the value is inverted: a slider at 10 sends 53.
         out.write(63 - sb.getValue());
      } catch (IOException ioe) {
         if (debug)
            System.out.println(ioe);
      }
   }

   public void destroy() {

      try {
         if (out != null)
            out.close();
         if (in != null)
            in.close();
         if (socket != null)
            socket.close();
      } catch (IOException ioe) {
         if (debug)
            System.out.println(ioe);
      }
   }

   public void init() {

      lastIndex = -1;
      setLayout(null);
      setBackground(Color.cyan);
      brightness = new Scrollbar[count];
      Dimension d = getPreferredSize();
      int width = d.width / count,
          height = d.height,
          hspace = (width + 5) / 10,
          vspace = (height + 5) / 10;
      for (int i=0; i < count; i++) {
         // Maximum 83 minus visible amount 20 limits values to 0..63, the range of one value byte;
         // 63 puts each slider at intensity 0 until the server reports.
         brightness[i] = new Scrollbar(Scrollbar.VERTICAL, 0, 20, 0, 83);
         brightness[i].setValue(63);
         brightness[i].addAdjustmentListener(this);
         brightness[i].setBackground(color[i]);
         // With setLayout(null) these bounds stand as given: a 200 by 100 preferred size gives
         // bars 40 wide and 80 tall at x = i*50+5, y = 10.
         brightness[i].setBounds(i*width+hspace, vspace,
                      width-2*hspace, height-2*vspace);
         add(brightness[i]);
      }
      try { 
         // If connecting fails, out stays null and no reader starts, so the sliders move but send
         // nothing.
         socket = new Socket(getCodeBase().getHost(), 7);
         in = socket.getInputStream();
         out = socket.getOutputStream();
         new Thread(this).start();
      } catch (IOException ioe) {
         System.out.println(ioe);
      }
   }

   public void run() {

      // index starts at count, meaning no channel, so values before the first select byte are
      // dropped.
      int data, index = count;
      try {
         while (true) {
            if ((data = in.read()) == -1)
               break;
            // Bytes below 64 are values for the current channel; higher bytes select channel
            // data-64, and a channel at or beyond count resets index to count.
            if (data < 64) {
               if (index < count)
                  brightness[index].setValue(63 - data);
            } else if ((data -= 64) < count)
               index = data;
            else
               index = count;
         }
      } catch (IOException ioe) {
         if (debug)
            System.out.println(ioe);
      }
   }
}
