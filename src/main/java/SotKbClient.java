/*
 * Queries the KB server over HTTP and turns its XML replies into VOEventData objects.
 * getEventDetail fetches one event by id. The public searchEvents overloads turn the Instrument
 * enum into its query code and call the private searchEvents. That method builds a search URL from
 * a time range and optional filters, reads it through IOUtil, parses it with EventListXMLParser
 * and sorts the result so the latest start comes first. Failures are printed to standard error and
 * reported to the caller as null.
 */
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class SotKbClient {

  public enum Instrument {
    HINODE_SOT, HINODE_XRT, TRACE
  };
  
  /**
   * Each name is sent as its own select parameter, in this order, asking the server to include
   * that field in returned events.
   */
  private static String[] KB_FIELDS = {

    "obsTitle",       "startTime",        "stopTime",      "eventId", 
    "date",           "cadences",         "catalogLink",   "category", 
    "coordinateSystem","descriptions",     "goal",    "instrument", 
    "joinSb",         "jopId",            "maxCadence",    "minCadence",
    "noaaNum",        "note",             "obsId",         "obsNum",
    "observers",      "planners",         "position2D",    "purpose", 
    "ranking",        "receiptTime",      "role",          "sciObjectives",
    "target",         "telescope",        "tohbans",       "uModes", 
    "viewCount",      "waveIds",          "wavelengths",   "xCen",
    "xFov",           "yCen",             "yFov"

  };
  
  /**
   * These are shared instances. SimpleDateFormat keeps mutable state, so searchEvents formats
   * while holding ymdHms.
   */
  private static SimpleDateFormat ymd = 
    new SimpleDateFormat("yyyy-MM-dd");

  private static SimpleDateFormat ymdHms = 
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  /**
   * The KB server's sot-data address: the sotkb.url setting, read on each call, else the KB's own.
   */
  private static String kbUrl() {
    return System.getProperty("sotkb.url", "http://sot.telrevia.com/sot-data");
  }

  public static VOEventData getEventDetail(String event_id) {

    EventDetailXMLParser xml_parser = new EventDetailXMLParser();

    // Read event detail from SOT KB.
    String enc_id = null;
    try {
      // Encoding lets ids with spaces or reserved characters sit in the query string; if
      // ISO-8859-1 were unsupported the method gives up with null.
      enc_id = URLEncoder.encode(event_id, "ISO-8859-1");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    }
    String url = 
      kbUrl() +
      "?cmd=view-event" +
      "&event-id=" + enc_id + 
      "&output-format=xml";

    String src = null;
    try {
      // Any exception from reading or parsing, such as a network error, is printed with the URL
      // and turned into a null result.
      src = IOUtil.readUrl(url);
      xml_parser.parseString(src);
    }
    catch (Exception e) {
      System.err.println("getEventDetail(): Exception reading event=" + 
                    event_id + " URL=" + url);
      e.printStackTrace();
      return null;
    }
    // Only the first event in the reply is returned; an empty or missing list gives null.
    Vector events = xml_parser.getEventList();
    if (events != null && events.size() > 0) {
      return (VOEventData) events.get(0);
    }
    else {
      return null;
    }
  }

  /**
   * A null instrument gives null, which makes searchEvents leave out the instrument parameter
   * entirely.
   */
  private static String instrString(Instrument instr) {
    String instr_str = null;
    if (instr == null) {
      instr_str = null;
    }
    else if (instr == Instrument.HINODE_SOT) {
      instr_str = "SOT";
    }
    else if (instr == Instrument.HINODE_XRT) {
      instr_str = "XRT";
    }
    else if (instr == Instrument.TRACE) {
      instr_str = "TRACE";
    }
    return instr_str;
  }

  private static Vector<VOEventData> searchEvents(Date start_time, 
                                                  Date stop_time,
                                                  String instrument, 
                                                  String obs_title, 
                                                  String kw_str, 
                                                  String noaa_num) {
    
    EventListXMLParser xml_parser = new EventListXMLParser();

    String start_enc, stop_enc;
    // Start and stop must be non-null; the one-argument encode turns the space into + and escapes
    // the colons, so 2007-03-04 10:20:00 becomes 2007-03-04+10%3A20%3A00.
    synchronized (ymdHms) {
      start_enc = URLEncoder.encode(ymdHms.format(start_time));
      stop_enc  = URLEncoder.encode(ymdHms.format(stop_time));
    }
    

    String url0 = kbUrl() +
                  "?cmd=submit-search-events2" +
                  "&startTime=" + start_enc + 
                  "&stopTime=" + stop_enc;
    String url1 = url0;

    if (instrument != null) {
      // The instrument code is appended unencoded; the codes from instrString are plain letters.
      url1 = url1 + "&instrument=" + instrument;
    }
    if (obs_title != null) {
      url1 = url1 + "&obsTitle=" + URLEncoder.encode(obs_title);
    }
    // A keyword string of only whitespace adds no descriptive filter.
    if (kw_str != null && kw_str.trim().length() > 0) {
      String kw_trim = kw_str.trim();
      try {
        kw_trim = URLEncoder.encode(kw_trim, "ISO-8859-1");
        url1 = url1 + "&descriptive=" + kw_trim;
      }
      catch (UnsupportedEncodingException e) {
        // Reached only if ISO-8859-1 were unsupported; quotes, tildes and slashes are then
        // stripped rather than encoded.
        kw_trim = kw_trim.replaceAll("['\"~\\/]+","");
        url1 = url1 + "&descriptive=" + kw_trim;
      }
    }
    if (noaa_num != null) {
      url1 = url1 + "&noaaNum=" + URLEncoder.encode(noaa_num);
    }
    for (String field : KB_FIELDS) {
      url1 = url1 + "&select=" + field;
    }
    url1 = url1 + "&output-format=xml";

    
    String src = null;
    long t0=0,t1=0,t2=0;
    try {
      t0 = System.currentTimeMillis();
      src = IOUtil.readUrl(url1);
      t1 = System.currentTimeMillis();
      xml_parser.parseString(src);
      t2 = System.currentTimeMillis();
    }
    catch (Exception e) {
      System.err.println("getEventList(): Exception reading event list. URL=" + 
                         url1);
      e.printStackTrace();
      System.err.println(src);
      return null;
    }
    Vector events = xml_parser.getEventList();
    // Sorts with VOEventData.compareTo, so the newest start time comes first; each event needs a
    // non-null startTime for this.
    Collections.sort(events);

    if (events != null && events.size() > 0) {
      // Rates come from millisecond timings, and bytes per ms approximates kilobytes per second.
      // For example, 50000 bytes read in 100 ms prints 500.0, and 200 events parsed in 50 ms
      // prints 4000.0 events/sec. A 0 ms timing prints Infinity rather than failing, because the
      // division is done in float.
      float t_read = t1 - t0, t_parse = t2 - t1;
      System.out.println(
      "SotKbClient.getEventList(): " +
           "Read time=" + (t1-t0) + "ms, " + 
           "XML=" + src.length() + " bytes " + 
           "(" + (src.length()/t_read) + " Kb/sec), " +
           "parsed " + events.size()+ " KB events in " + t_parse + "ms " +
           "(" + ((float)events.size()/t_parse*1000) + " events/sec)");
      return events;
    }
    else {
      System.out.println("SotKbClient.getEventList(): No events found.");
      // An empty search yields null, not an empty Vector, so callers must check for null.
      return null;
    }
    
  }

  public static Vector<VOEventData> searchEvents(Date start_time, 
                                                 Date stop_time,
                                                 Instrument instrument, 
                                                 String obs_title, 
                                                 String kw_str, 
                                                 String noaa_num) {
    // Same search, with the enum turned into the server's instrument code.
    return searchEvents(start_time, stop_time,
                        instrString(instrument), obs_title, kw_str, noaa_num);
  }
  
  public static Vector<VOEventData> searchEvents(Date start_time, 
                                                 Date stop_time,
                                                 Instrument instrument, 
                                                 String noaa_num) {
    // Searches by time range, instrument and NOAA number only, with no title or keyword filter.
    return searchEvents(start_time, stop_time,
                        instrString(instrument), null, null, noaa_num);
  }

}
