// Stand-in for the board runtime's HTTP server, which no registry serves: a small HTTP/1.0 file
// server for the files under its root, taken inside the folder the server runs in.
package com.dalsemi.tininet.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class HTTPServer {

   ServerSocket serverSocket;
   String indexPage;
   String root;

   public HTTPServer(int port) throws IOException {
      serverSocket = new ServerSocket(port);
   }

   public void setIndexPage(String page) {
      indexPage = page;
   }

   public void setHTTPRoot(String path) {
      root = path;
   }

   /**
    * Waits for one request and answers a GET with the file under the root, the index page for a
    * path ending in '/', or 404.
    */
   public void serviceRequests() {
      try (Socket socket = serverSocket.accept()) {
         String[] request = new BufferedReader(new InputStreamReader(socket.getInputStream()))
                            .readLine().split(" ");
         String path = request[1].endsWith("/") ? request[1] + indexPage : request[1];
         File file = new File(new File(System.getProperty("user.dir"), root), path);
         OutputStream out = socket.getOutputStream();
         if (request[0].equals("GET") && file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
            out.write(body);
         } else
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
         out.flush();
      } catch (Exception e) {
         // a broken request ends only itself; the caller loops for the next one
      }
   }
}
