/*
 * Runs the light controller: it reads device addresses from WebLights.properties, opens one device
 * container per address, serves the client page over HTTP on port 80 and accepts control
 * connections on port 7. Each accepted socket gets its own thread, which first sends every
 * channel's current value, then applies incoming value bytes to the selected device and relays
 * them to the other connected clients. The tables, the intensity array and the client list are
 * static and shared by all these threads. List changes and writes to client streams happen while
 * holding lock, so select/value pairs from different threads do not interleave.
 */
import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer2C;
import com.dalsemi.tininet.http.HTTPServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class WebLightsServer extends Thread {

   Socket socket;
   int selected;     // which channel a client has selected
   InputStream in;
   OutputStream out;
   static boolean debug = false;
   static DSPortAdapter adapter;
   static OneWireContainer2C container;
   /**
    * Maps a 0..63 value to the wiper position written to a device.
    */
   static int[] intensityTable;
   /**
    * Reverse map from a wiper position 0..255 read from a device to a 0..63 value.
    */
   static int[] wiperPositionToIntensity;
   static int count;
   static Vector containers;
   static Vector clients;
   /**
    * Last known value of each channel, indexed like containers; read for greetings and updated
    * under lock.
    */
   static int[] intensity;
   static ServerSocket serverSocket;
   /**
    * Guards clients, intensity and every write to a client stream across the connection threads.
    */
   static Object lock = new Object();

   /**
    * Registers the client at accept time, before its thread runs, so it can receive relayed
    * changes at once; selected -1 means no channel chosen yet.
    */
   public WebLightsServer (Socket s) {

      socket = s;
      synchronized (lock) {
         clients.addElement(this);
      }
      selected = -1;
   }

   public synchronized static void main(String args[]) {

      System.out.println();
      System.out.println("***************************************");
      System.out.println("*       WebLightsServer V0.00         *");
      System.out.println("*                                     *");
      System.out.println("* Copyright 2000 Example Corporation  *");
      System.out.println("*      http://www.maker.example       *");
      System.out.println("*     http://www.devices.example      *");
      System.out.println("*   http://www.devices.example/board  *");
      System.out.println("***************************************");
      System.out.println();

      intensityTable = new int[64];
      // Values 0..61 map to positions 255 down to 194, 62 to 96 and 63 to 0; for example value 10
      // gives position 245.
      for (int i=0; i < 62; i++)
         intensityTable[i] = 255 - i;
      intensityTable[62] = 96;
      intensityTable[63] = 0;

      wiperPositionToIntensity = new int[256];
      // Inverse of intensityTable with the gaps folded in: positions 0..95 read as 63, 96..193 as
      // 62 and 194..255 as 255 minus the position, so value 62, written as position 96, reads back
      // as 62.
      for (int i=0; i < 96; i++)
         wiperPositionToIntensity[i] = 63;
      for (int i=96; i < 194; i++)
         wiperPositionToIntensity[i] = 62;
      for (int i=194; i < 256; i++)
         wiperPositionToIntensity[i] = 255 - i;


      try {

         // get the potentiometer containers from the properties
         File f = new File("WebLights.properties");
         // Without the file neither server starts and main returns.
         if (f.exists()) {

            FileInputStream fis = new FileInputStream(f);
            BufferedReader propfile = new BufferedReader(new InputStreamReader(fis));

            String line;
            String address = null;
            int index0 = 0;
            int index1 = 0;

            containers = new Vector(10,10);   // container vector

            adapter = OneWireAccessProvider.getDefaultAdapter();

            while ((line = propfile.readLine()) != null) {

               // find the start of the address
               index0 = line.indexOf("=") - 16;

               // find the end of the address
               index1 =  line.indexOf("=");

               // get the address
               if (index1 > 15) {

                  // The address is the 16 characters just before the first '=', so a line with '='
                  // at position 20 yields characters 4 to 19, trimmed; lines with no '=' or with
                  // it before position 16 are skipped. Containers keep file order, which fixes the
                  // channel numbers.
                  address = line.substring(index0, index1).trim();
                  container = new OneWireContainer2C(adapter,address);
                  containers.addElement(container);
               }
            }

            propfile.close();

            // Starting values are read from each device's present wiper position, so the first
            // greeting reports the devices as they stand.
            count = containers.size();
            intensity = new int[count];
            for (int i=0; i < count; i++) {

               container = (OneWireContainer2C)containers.elementAt(i);
               int data = container.getWiperPosition();
               intensity[i] = wiperPositionToIntensity[data];
            }
   
            // Must exist before the accept loop, because each constructor adds to it.
            clients = new Vector(10,10);   // client vector

            final HTTPServer server = new HTTPServer(80);
            server.setIndexPage("WebLightsAWT.html");
            server.setHTTPRoot("/");
            // The HTTP server loops on its own thread so the accept loop below can block.
            new Thread() {
               public void run() {
                  while (true)
                     server.serviceRequests();
              }
            }.start();

            serverSocket = new ServerSocket(7);
            // Blocks for good; each accepted connection gets its own thread.
            while (true)
               new WebLightsServer(serverSocket.accept()).start();

         } else {

            System.out.println("No WebLights.properties file, shutting server down.");
         }

      } catch (Exception e) {

         // A failure during setup or accepting ends main after closing the listening socket, if it
         // was opened.
         System.out.println(e);

         try {
            if (serverSocket != null)
               serverSocket.close();
         } catch (IOException ioe) {

            if (debug) {
               System.out.println(ioe);
            }
         }
      }
   }

   public void run() {

      int data;
      OneWireContainer2C container = null;   // this client's selected potentiometer
      try {
         in = socket.getInputStream();
         out = socket.getOutputStream();
         // The greeting sends a select and a value for every channel under lock, so a change
         // relayed meanwhile cannot split a pair.
         synchronized (lock) {
            for (int i=0; i < count; i++) {
               out.write('@' + i);
               out.write(intensity[i]);
            }
         }
         while (true) {
            if ((data = in.read()) == -1)
               break;
            if (data < 64) {
               // container is non-null only after a select byte below count, which keeps
               // intensity[selected] in range; a value equal to the stored one writes nothing.
               synchronized (lock) {
                  // Only changes to a channel with a potentiometer are applied and forwarded; the
                  // sender is skipped since it already shows the value.
                  if (container != null && data != intensity[selected]) {
                     // The value goes to the device as a wiper position, for example 62 as
                     // position 96.
                     container.setWiperPosition(intensityTable[data]);
                     intensity[selected] = data;
                     for (int i=0; i < clients.size(); i++) {
                        final WebLightsServer wls =
                                 (WebLightsServer)clients.elementAt(i);
                        if (wls != this && wls.out != null) {
                           // Other clients get a select byte then the value, the same framing the
                           // clients read; one with no stream yet gets the value in its greeting.
                           wls.out.write('@' + selected);
                           wls.out.write(data);
                        }
                     }
                  }
               }
            } else {
               // A select byte picks the channel; an index at or beyond count clears container so
               // the values that follow are ignored.
               data -= 64;
               if (selected != data) {
                  if (data < count)
                     container = (OneWireContainer2C)containers.elementAt(data);
                  else
                     container = null;
                  selected = data;
               }
            }
         }
         // Reached at end of stream; the finally block removes the client again, which does
         // nothing if it is already gone.
         synchronized (lock) {
            clients.removeElement(this);
         }
      } catch (Exception e) {
         // Any exception, including one from writing to another client's stream, ends this
         // connection's thread, printed only when debug is set.
         if (debug) {
            System.out.println(e + ".  Recovering gracefully...");
         }
      } finally {
         try {
            if (out != null)
               out.close();
            if (in != null)
               in.close();
            socket.close();
            synchronized (lock) {
               clients.removeElement(this);
            }
         } catch (Exception ioe) {
            if (debug) {
               System.out.println(ioe);
            }
         }
      }
   }
}
