/*
 * Stand-in for the POD server, which can't be had here. It answers what PodUploaderImplementation
 * asks (ping, login, the pod submission and its confirmation), keeps the session in a cookie, and
 * writes each confirmed pod's files under STORE_FOLDER/N/. JDK only, on this machine's loopback
 * address. Start it with: java stubs/PodServer.java PORT USER:PASSWORD STORE_FOLDER
 */
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PodServer {

  static final String COOKIE = "PODSESSION";

  /** One field of a form; filename is null for a plain field. */
  record Part(String name, String filename, byte[] data) {
    String value() {
      return new String(data, StandardCharsets.UTF_8);
    }
  }

  /** A submitted pod, waiting for its confirmation. */
  record Pod(String session, boolean valid, List<Part> parts) {
  }

  public static void main(String[] args) throws Exception {
    String[] credentials = args[1].split(":", 2);
    HttpServer server = start(Integer.parseInt(args[0]), credentials[0], credentials[1], new File(args[2]));
    System.out.println("POD stand-in at http://localhost:" + server.getAddress().getPort());
  }

  /** Serves on port (0 takes a free one) for one user. */
  public static HttpServer start(int port, String user, String password, File store) throws IOException {
    Set<String> sessions = ConcurrentHashMap.newKeySet();
    Map<String, Pod> pending = new ConcurrentHashMap<String, Pod>();
    AtomicInteger podNumbers = new AtomicInteger();

    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // Paths are matched by their ends, so a pod url with a mount path works too.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String session = session(exchange);
      boolean loggedIn = session != null && sessions.contains(session);
      byte[] body = exchange.getRequestBody().readAllBytes();
      String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      List<Part> form = contentType != null && contentType.startsWith("multipart/form-data")
          ? multipart(body, contentType) : urlEncoded(new String(body, StandardCharsets.ISO_8859_1));

      if (path.endsWith("/Nav/ping.txt")) {
        reply(exchange, 200, loggedIn ? "ping" : "<html>Please log in.</html>");
      } else if (path.endsWith("/ping.txt")) {
        reply(exchange, 200, "ping");
      } else if (path.endsWith("/login-failed")) {
        reply(exchange, 200, "<html>Incorrect username/password</html>");
      } else if (path.endsWith("/auth-service") && "submit-login".equals(field(form, "cmd"))) {
        String location = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/login-failed";
        if (user.equals(field(form, "j_username")) && password.equals(field(form, "j_password"))) {
          String newSession = UUID.randomUUID().toString();
          sessions.add(newSession);
          exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + newSession + "; Path=/");
          location = field(form, "callback-url");
        }
        exchange.getResponseHeaders().set("Location", location);
        reply(exchange, 302, "");
      } else if (path.endsWith("/pod") && !loggedIn) {
        reply(exchange, 200, "<html>Please log in to submit a POD.</html>");
      } else if (path.endsWith("/pod") && "1".equals(field(form, "confirm"))) {
        String podId = field(form, "pod-id");
        Pod pod = podId == null ? null : pending.get(podId);
        if (pod == null || !pod.valid() || !pod.session().equals(session)) {
          reply(exchange, 400, "<html>Error: no POD " + podId + " to confirm.</html>");
          return;
        }
        pending.remove(podId);
        File folder = new File(store, podId);
        folder.mkdirs();
        List<String> names = new ArrayList<String>();
        for (Part part : pod.parts()) {
          if (part.filename() != null) {
            String name = new File(part.filename()).getName();
            Files.write(new File(folder, name).toPath(), part.data());
            names.add(name);
          }
        }
        System.out.println("POD " + podId + " stored: '" + field(pod.parts(), "title") + "' " + names);
        reply(exchange, 200, "<html>Thank you for the POD submission.</html>");
      } else if (path.endsWith("/pod") && "submit-new-pod".equals(field(form, "cmd"))) {
        String podId = String.valueOf(podNumbers.incrementAndGet());
        boolean valid = !isEmpty(field(form, "title")) && !isEmpty(field(form, "description"))
            && form.stream().anyMatch(p -> p.name().equals("client_filename") && p.filename() != null);
        pending.put(podId, new Pod(session, valid, form));
        reply(exchange, 200, "<html><form method=\"post\">"
            + "<input type=\"hidden\" name=\"confirm\" value=\"1\">"
            + "<input type=\"hidden\" name=\"pod_id\" value=\"" + podId + "\">"
            + (valid ? "" : "<p>The gallery input contains errors</p>")
            + "</form></html>");
      } else {
        reply(exchange, 404, "<html>Not found.</html>");
      }
    });
    server.start();
    return server;
  }

  static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** The value of the session cookie, or null. */
  static String session(HttpExchange exchange) {
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String cookie : header.split("[;,]")) {
        cookie = cookie.trim();
        if (cookie.startsWith(COOKIE + "=")) {
          return cookie.substring(COOKIE.length() + 1).replace("\"", "");
        }
      }
    }
    return null;
  }

  static String field(List<Part> form, String name) {
    for (Part part : form) {
      if (part.name().equals(name) && part.filename() == null) {
        return part.value();
      }
    }
    return null;
  }

  static boolean isEmpty(String value) {
    return value == null || value.trim().isEmpty();
  }

  static List<Part> urlEncoded(String body) {
    List<Part> form = new ArrayList<Part>();
    for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      form.add(new Part(name, null, value.getBytes(StandardCharsets.UTF_8)));
    }
    return form;
  }

  /** Splits a multipart/form-data body at its boundary; bytes are kept as sent. */
  static List<Part> multipart(byte[] body, String contentType) {
    String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
    // ISO-8859-1 maps each byte to one char and back, so indexes into the text are byte offsets.
    String text = new String(body, StandardCharsets.ISO_8859_1);
    List<Part> parts = new ArrayList<Part>();
    int pos = text.indexOf(boundary);
    while (pos >= 0 && !text.startsWith("--", pos + boundary.length())) {
      int start = text.indexOf("\r\n", pos) + 2;
      int end = text.indexOf("\r\n" + boundary, start);
      if (end < 0) {
        break;
      }
      int headersEnd = text.indexOf("\r\n\r\n", start);
      String headers = text.substring(start, headersEnd);
      byte[] data = text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
      parts.add(new Part(attribute(headers, "name"), attribute(headers, "filename"), data));
      pos = end + 2;
    }
    return parts;
  }

  static String attribute(String headers, String name) {
    Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
    return m.find() ? m.group(1) : null;
  }
}
