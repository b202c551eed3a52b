// Serves the examples' media on loopback: java examples/Serve.java [PORT] (default 8089).
// /live/ch.m3u8 is a live playlist that gains a 2 s segment every 2 s; /vod/*.m3u8 are 10 s
// VOD playlists; files under examples/media are served as they are; anything else is a 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Serve {
  public static void main(String[] args) throws IOException {
    // The optional first argument is the port; a value that is not a number makes parseInt throw
    // before anything is bound.
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    long start = System.currentTimeMillis();
    Path media = Path.of("examples/media");
    // Binds to the loopback address only, so the server answers on this machine alone; a backlog
    // of 0 lets the system pick its default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      // Dropping the leading slash and normalizing turns /../x into examples/x, which fails the
      // startsWith check below and falls through to the 404.
      Path file = media.resolve(path.substring(1)).normalize();
      if (path.equals("/live/ch.m3u8")) {
        // The media sequence is the number of whole 2 s steps since start, so at 5 s it is 2 and
        // the playlist lists seg2.ts to seg7.ts.
        send(ex, 200, playlist((int) ((System.currentTimeMillis() - start) / 2000), 6, false));
      } else if (path.startsWith("/vod/") && path.endsWith(".m3u8")) {
        // Every VOD path gets the same five-segment playlist, ten seconds in all, closed with an
        // end tag.
        send(ex, 200, playlist(0, 5, true));
      } else if (file.startsWith(media) && Files.isRegularFile(file)) {
        send(ex, 200, Files.readAllBytes(file));
      } else {
        send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    System.out.println("serving on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
  }

  static byte[] playlist(int sequence, int count, boolean end) {
    StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
    for (int i = 0; i < count; i++) sb.append("#EXTINF:2.0,\nseg").append(sequence + i).append(".ts\n");
    if (end) sb.append("#EXT-X-ENDLIST\n");
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  static void send(HttpExchange ex, int status, byte[] body) throws IOException {
    String name = ex.getRequestURI().getPath();
    // The type follows the request path, not the body, so a 404 for a .ts path is also labelled
    // video/mp2t.
    String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".vtt") ? "text/vtt" : "video/mp2t";
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }
}
