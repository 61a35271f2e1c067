/*
 * Stand-in for an ADDE image server, for trying and testing the converter's adde:// sources here.
 * Not the real server: it serves the image service only, answers with the whole AREA file
 * DIR/DESCR of the requested group and ignores subsetting and calibration keywords.
 *
 * Run: java stubs/AddeServer.java PORT GROUP=DIR [GROUP=DIR ...]
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class AddeServer {

  private static final int GZIP = 112;

  public static void main(String[] args) throws IOException {
    Map<String, File> groups = new HashMap<String, File>();
    for (int i = 1; i < args.length; i++) {
      String[] kv = args[i].split("=", 2);
      groups.put(kv[0].toUpperCase(), new File(kv[1]));
    }
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("ADDE stand-in listening on port " + server.getLocalPort());
    while (true) {
      try (Socket s = server.accept()) {
        serve(s, groups);
      } catch (IOException e) {
        System.err.println("request failed: " + e);
      }
    }
  }

  /**
   * Reads one request (header, user block, request text) and answers it.
   */
  private static void serve(Socket s, Map<String, File> groups) throws IOException {
    DataInputStream in = new DataInputStream(s.getInputStream());
    in.skipNBytes(8);
    int compression = in.readInt();
    in.skipNBytes(40);
    int textLength = in.readInt();
    byte[] text;
    if (textLength == 0) {
      text = in.readNBytes(120);
    } else {
      in.skipNBytes(120);
      text = in.readNBytes(textLength);
    }
    String request = new String(text, StandardCharsets.US_ASCII).trim();
    System.out.println("request: " + request);
    String[] words = request.split("\\s+");
    File dir = groups.get(words[0].toUpperCase());
    File area = (dir == null || words.length < 2) ? null : new File(dir, words[1]);

    OutputStream out = s.getOutputStream();
    if (compression == GZIP) out = new GZIPOutputStream(out);
    DataOutputStream reply = new DataOutputStream(out);
    if (area != null && area.isFile()) {
      byte[] bytes = Files.readAllBytes(area.toPath());
      reply.writeInt(bytes.length);
      reply.write(bytes);
    } else {
      String dataset = words[0] + "/" + (words.length > 1 ? words[1] : "");
      byte[] trailer = new byte[92];
      byte[] message = ("No such dataset: " + dataset).getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(message, 0, trailer, 8, Math.min(message.length, 72));
      reply.writeInt(0);
      reply.write(trailer);
    }
    // closing ends the gzip stream too
    reply.close();
  }
}
