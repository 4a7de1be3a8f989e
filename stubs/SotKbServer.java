/*
 * Stand-in for the SOT knowledge-base server, which can't be had here. It answers GET /sot-data as
 * SotKbClient asks (cmd=view-event and cmd=submit-search-events2) from the VOEventData XML files of
 * one folder, on this machine's loopback address. JDK only, and it reads the XML with the JDK's own
 * parser. Start it with: java stubs/SotKbServer.java PORT EVENTS_FOLDER
 */
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

public class SotKbServer {

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("SOT KB stand-in at http://localhost:" + server.getAddress().getPort() + "/sot-data");
  }

  /** Loads the folder's *.xml events and serves them on port (0 takes a free one). */
  public static HttpServer start(int port, File folder) throws Exception {
    Map<String, Element> events = new LinkedHashMap<String, Element>();
    Map<String, File> files = new HashMap<String, File>();
    File[] list = folder.listFiles((dir, name) -> name.endsWith(".xml"));
    Arrays.sort(list);
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    for (File file : list) {
      Element event = builder.parse(file).getDocumentElement();
      events.put(event.getAttribute("ivorn"), event);
      files.put(event.getAttribute("ivorn"), file);
    }

    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/sot-data", exchange -> {
      int status = 200;
      String body;
      try {
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        String cmd = first(query, "cmd");
        if ("view-event".equals(cmd)) {
          File file = files.get(first(query, "event-id"));
          body = file == null ? "<events/>" : Files.readString(file.toPath());
        } else if ("submit-search-events2".equals(cmd)) {
          body = search(query, events.values());
        } else {
          throw new IllegalArgumentException("unknown cmd " + cmd);
        }
      } catch (RuntimeException e) {
        status = 400;
        body = "Bad request: " + e.getMessage();
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** The list reply: one e element per event that overlaps the range and passes each filter given. */
  static String search(Map<String, List<String>> query, Iterable<Element> events) {
    LocalDateTime start = time(first(query, "startTime"));
    LocalDateTime stop = time(first(query, "stopTime"));
    StringBuilder out = new StringBuilder("<events>\n");
    for (Element event : events) {
      if (time(text(event, "startTime")).isAfter(stop) || time(text(event, "stopTime")).isBefore(start)
          || !matches(query, event)) {
        continue;
      }
      out.append("  <e>");
      for (String field : query.getOrDefault("select", List.of())) {
        String value = field.equals("eventId") ? event.getAttribute("ivorn")
            : field.equals("role") ? event.getAttribute("role")
            : field.equals("descriptions") ? text(event, "Description")
            : text(event, field);
        if (value != null) {
          out.append('<').append(field).append('>').append(escape(value)).append("</").append(field).append('>');
        }
      }
      out.append("</e>\n");
    }
    return out.append("</events>\n").toString();
  }

  static boolean matches(Map<String, List<String>> query, Element event) {
    String instrument = first(query, "instrument");
    if (instrument != null && !instrument.equalsIgnoreCase(text(event, "instrument"))) {
      return false;
    }
    String title = first(query, "obsTitle");
    String eventTitle = text(event, "obsTitle");
    if (title != null && (eventTitle == null || !eventTitle.toLowerCase().contains(title.toLowerCase()))) {
      return false;
    }
    String descriptive = first(query, "descriptive");
    if (descriptive != null) {
      String eventText = event.getTextContent().toLowerCase();
      for (String word : descriptive.toLowerCase().trim().split("\\s+")) {
        if (!eventText.contains(word)) {
          return false;
        }
      }
    }
    String noaaNum = first(query, "noaaNum");
    return noaaNum == null || noaaNum.equals(text(event, "noaaNum"));
  }

  /** The trimmed texts of the event's elements of that name, joined by newlines; null for none. */
  static String text(Element event, String name) {
    NodeList nodes = event.getElementsByTagName(name);
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < nodes.getLength(); i++) {
      texts.add(nodes.item(i).getTextContent().trim());
    }
    return texts.isEmpty() ? null : String.join("\n", texts);
  }

  /** yyyy-MM-dd HH:mm:ss (or with a T); a missing time throws, which answers 400. */
  static LocalDateTime time(String value) {
    if (value == null) {
      throw new IllegalArgumentException("startTime and stopTime are required");
    }
    return LocalDateTime.parse(value.trim().replace(' ', 'T'));
  }

  static Map<String, List<String>> query(String raw) {
    Map<String, List<String>> query = new HashMap<String, List<String>>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      query.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
    }
    return query;
  }

  static String first(Map<String, List<String>> query, String name) {
    List<String> values = query.get(name);
    return values == null ? null : values.get(0);
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
