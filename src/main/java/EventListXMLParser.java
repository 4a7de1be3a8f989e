/*
 * Parses XML holding either a list of events, each an element named e, or VOEvent documents with
 * VOEventData elements, into VOEventData records. startElement builds a slash-separated path,
 * opens a new event at each e or VOEventData element, and attaches Group and Param attributes.
 * characters buffers text. endElement tests the path's case-insensitive suffix against a long
 * chain of field names; the first match wins and stores the trimmed text. A closing event is kept
 * only if it has an id, a start time and a stop time, and the instance keeps its list across calls
 * to parseString or parseFile.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * EventListXMLParser -- parse either list of events in list format or list
 * of events from VOEvent xml file; store result in VOEventData class.  
 */
public class EventListXMLParser extends DefaultHandler {
  public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
  /**
   * Filled in document order as events open; entries without an id or a time range are removed as
   * they close.
   */
  private Vector<VOEventData> events;
  // store parsed information.
  private VOEventData curEvent;         // The current event being updated.
  /**
   * Holds the Group name with a trailing _required or _optional stripped; the ParamGroup keeps the
   * unstripped name.
   */
  private String  curGroupName = "";    // The current group being parsed.
  /**
   * Receives Params between a Group's start and the end of any Group, so Params after a nested
   * Group closes are skipped.
   */
  private ParamGroup curGroup;
  /**
   * Holds the names of the open elements, for example "/list/e/startTime"; it returns to empty
   * after a complete document.
   */
  private String  path = "";            // Current path.
  // Set by characters, reset by startElement and endElement.  Used as a buffer
  // for storing the contents of certain elements.
  private StringBuffer charBuf;
  private int     spatialRegionType;
  private int v2Count;
  private String lastTag = "";

  public int size() { return events.size(); }

  /**
   * Returns the live vector, not a copy, so later parses on this instance add to it.
   */
  public Vector getEventList() { return events; }

  /**
   * The test is a case-insensitive suffix, so "/list/E" matches "/e", and "/x/e/endDate" matches
   * "date".
   */
  public static boolean endsWith(String tag, String item) {
    return tag.toLowerCase().endsWith(item.toLowerCase());
  }
  
  /**
   * Puts sep between the items: {"a","b"} with ";" gives "a;b", and an empty array gives "".
   */
  public static String join(String[] a, String sep) {
    if (a.length > 0) {
      String str = a[0];
      for (int i = 1; i < a.length; i++)
        str += sep+a[i];
      return str;
    }
    return "";
  }

  /**
   * parseFloat -- Parse a float value from a string.  Handle all of the
   * special cases properly.
   * @param val
   * @return
   */
  public static float parseFloat(String val) {
    // Check for special string values first.
    if (val == null || val.matches (".*[iI][nN][fF].*") || val.matches(".*[nN][aA][nN].*"))
      return Float.NaN;
    // Blank or whitespace-only text gives 0f, so an empty ranking element stores 0 rather than
    // throwing.
    if (val.matches("^\\s*$")) return 0f;
    // For any other string value, use the standard method to convert the string.
    return Float.parseFloat(val);
  }

  /**
   * parseInt -- Convert a string to an int.  Handle special cases.
   * @param val
   * @return
   */
  public static int parseInt(String val) {
    // Handle Invalid gracefully:
    if (val == null || val.matches (".*[iI][nN][fF].*") || val.matches(".*[nN][aA][nN].*"))
      return 0;
    // Null, "inf", "nan" or blank text yields 0. Other text goes to Integer.parseInt, which throws on
    // "3.5" or on surrounding spaces.
    if (val.matches("^\\s*$")) return 0;

    return Integer.parseInt(val);
  }

  // Path manipulation.
  protected void addToPath(String elem) {
    // With path "/a" and elem "b", the path becomes "/a/b".
    StringBuffer sb = new StringBuffer();
    sb.append(path);
    sb.append("/");
    sb.append(elem);
    path = sb.toString();
  }
  protected String getPath()         { return this.path;  }
  /**
   * Drops the last segment, so "/a/b" becomes "/a". It must pair with an earlier addToPath, or
   * substring fails on an empty path.
   */
  protected void   moveUpPath()      {
    this.path = this.path.substring(0, this.path.lastIndexOf("/"));
  }
  /**
   * Returns the text after the last slash, so "/a/b" gives "b".
   */
  protected String getCurElementName() {
    return this.path.substring(this.path.lastIndexOf("/")+1);
  }


  /**
   * SAX may split one text node across several calls, so chunks are appended.
   */
  public void characters(char[] ch, int start, int length) {
    if (this.charBuf == null) {
      charBuf = new StringBuffer();
    }

    charBuf.append(new String(ch, start, length));
  }

  public void endDocument() {
  }

  public void startDocument() {

  }

  /**
   * The first matching branch wins and suffixes are mostly unqualified, so order matters:
   * "/list/e/endDate" reaches the date branch, and an earlier, looser suffix takes precedence over
   * a later one.
   */
  public void endElement(String uri, String name, String qName) {
    String cbuftext = "";
    if (charBuf != null)
      cbuftext = charBuf.toString().trim();

    // Any element ending in Description appends a line, so two give "A\nB\n"; a descriptions
    // element instead replaces the whole field.
    if (endsWith(path, "Description")) {
      if (curEvent.description == null)
        curEvent.description = cbuftext + "\n";
      else
        curEvent.description += cbuftext + "\n";
    } else if (endsWith(path, "/e") ||
               endsWith(path, "/VOEventData")) {
      // Drop events lacking an id or a time range.
      if (curEvent != null &&
          (curEvent.eventId == null || curEvent.startTime == null || curEvent.stopTime == null)) {
        // The check runs after all children have been handled, so child order inside an event does
        // not matter. Removal takes the last entry, which is this event because it was appended
        // when it opened.
        events.remove(events.size()-1);
      }
    } else if (endsWith(path, "cadences")) {
      curEvent.cadences = cbuftext;
    } else if (endsWith(path, "catalogLink")) {
      curEvent.catalogLink = cbuftext;
    } else if (endsWith(path, "category")) {
      curEvent.category = cbuftext;
    } else if (endsWith(path, "coordinateSystem")) {
      curEvent.coordinateSystem = cbuftext;
    } else if (endsWith(path, "date")) {
      // Matches any name ending in date, such as endDate, because the suffix is not tied to the
      // event element.
      curEvent.date = TimeParser.parseTimeString(cbuftext);
    } else if (endsWith(path, "descriptions")) {
      // Replaces, with no trailing newline, whatever the Description elements appended.
      curEvent.description = cbuftext;
    } else if (endsWith(path, "eventId")) {
      // Blank text stores null, which makes the close handler drop the event; because cbuftext is
      // already trimmed, this amounts to an empty check.
      if (cbuftext != null && !cbuftext.matches("^\\s*$"))
        curEvent.eventId = cbuftext;
      else
        curEvent.eventId = null;
    } else if (endsWith(path, "goal")) {
      // Stores the trimmed text unchanged, semicolons included.
      curEvent.goal = cbuftext;
    } else if (endsWith(path, "instrument")) {
      curEvent.instrument = cbuftext;
    } else if (endsWith(path, "joinSb")) {
      curEvent.joinSb = cbuftext;
    } else if (endsWith(path, "jopId")) {
      curEvent.jopId = cbuftext;
    } else if (endsWith(path, "maxCadence")) {
      curEvent.maxCadence = cbuftext;
    } else if (endsWith(path, "minCadence")) {
      curEvent.minCadence = cbuftext;
    } else if (endsWith(path, "noaaNum")) {
      curEvent.noaaNum = cbuftext;
    } else if (endsWith(path, "note")) {
      curEvent.note = cbuftext;
    } else if (endsWith(path, "obsId")) {
      curEvent.obsId = cbuftext;
    } else if (endsWith(path, "obsNum")) {
      curEvent.obsNum = cbuftext;
    } else if (endsWith(path, "obsTitle")) {
      curEvent.obsTitle = cbuftext;
    } else if (endsWith(path, "observers")) {
      curEvent.observers = cbuftext;
    } else if (endsWith(path, "planners")) {
      curEvent.planners = cbuftext;
    } else if (endsWith(path, "position2D")) {
      curEvent.position2D = cbuftext;
    } else if (endsWith(path, "purpose")) {
      curEvent.purpose = cbuftext;
    } else if (endsWith(path, "ranking")) {
        // Blank text gives 0 and text containing inf or nan gives NaN; other non-numbers throw
        // NumberFormatException.
        curEvent.ranking = parseFloat (cbuftext);
    } else if (endsWith(path, "receiptTime")) {
      curEvent.receiptTime = TimeParser.parseTimeString(cbuftext);
    } else if (endsWith(path, "role")) {
      // Element text overrides the role attribute read when a VOEventData opened; eventType is not
      // recomputed.
      curEvent.role = cbuftext;
    } else if (endsWith(path, "sciObjectives")) {
      curEvent.sciObjectives = cbuftext;
    } else if (endsWith(path, "startTime")) {
      // If parsing yields null, here or for stopTime, the event is dropped when it closes.
      curEvent.startTime = TimeParser.parseTimeString(cbuftext);
    } else if (endsWith(path, "stopTime")) {
      curEvent.stopTime = TimeParser.parseTimeString(cbuftext);
    } else if (endsWith(path, "target")) {
      // The match is case-insensitive, so a Target element also lands here.
      curEvent.targets = cbuftext;
    } else if (endsWith(path, "telescope")) {
      curEvent.telescope = cbuftext;
    } else if (endsWith(path, "tohbans")) {
      curEvent.tohbans = cbuftext;
    } else if (endsWith(path, "uModes")) {
      curEvent.uModes = cbuftext;
    } else if (endsWith(path, "viewCount")) {
      // Blank, inf or nan gives 0 and "12" gives 12, while "1.5" throws NumberFormatException.
      curEvent.viewCount = parseInt(cbuftext);
    } else if (endsWith(path, "waveIds")) {
      curEvent.waveIds = cbuftext;
    } else if (endsWith(path, "wavelengths")) {
      curEvent.wavelengths = cbuftext;
    } else if (endsWith(path, "contactName")) {
      // Contact fields match on the bare suffix, so they fill from any depth within the document.
      curEvent.contactName = cbuftext;
    } else if (endsWith(path, "contactInstitution")) {
      curEvent.contactInstitution = cbuftext;
    } else if (endsWith(path, "contactUri")) {
      curEvent.contactUri = cbuftext;
    } else if (endsWith(path, "contactAddress")) {
      curEvent.contactAddress = cbuftext;
    } else if (endsWith(path, "contactTelephone")) {
      curEvent.contactTelephone = cbuftext;
    } else if (endsWith(path, "contactEmail")) {
      curEvent.contactEmail = cbuftext;
    } else if (endsWith(path, "telescope")) {
      curEvent.telescope = cbuftext;
    } else if (endsWith(path, "instrument")) {
      curEvent.instrument = cbuftext;
    } else if (endsWith(path, "tohbans")) {
      curEvent.tohbans = cbuftext;
    } else if (endsWith(path, "planners")) {
      curEvent.planners = cbuftext;
    } else if (endsWith(path, "observers")) {
      curEvent.observers = cbuftext;
    } else if (endsWith(path, "concept")) {
      curEvent.concept = cbuftext;
    } else if (endsWith(path, "goal")) {
      curEvent.goal = cbuftext.replaceAll("^[ ;]+", "");
      curEvent.goal = curEvent.goal.replaceAll("[ ;]+$", "");
    } else if (endsWith(path, "purpose")) {
      curEvent.purpose = cbuftext;
    } else if (endsWith(path, "obsId")) {
      curEvent.obsId = cbuftext;
    } else if (endsWith(path, "obsTitle")) {
      curEvent.obsTitle = cbuftext;
    } else if (endsWith(path, "obsNum")) {
      curEvent.obsNum = cbuftext;
    } else if (endsWith(path, "noaaNum")) {
      curEvent.noaaNum = cbuftext;
    } else if (endsWith(path, "jopId")) {
      curEvent.jopId = cbuftext;
    } else if (endsWith(path, "jop")) {
      // Reached only for names ending in jop; a path ending in jopId matched earlier.
      curEvent.jop = cbuftext;
    } else if (endsWith(path, "joinSb")) {
      curEvent.joinSb = cbuftext;
    } else if (endsWith(path, "sciObjectives")) {
      curEvent.sciObjectives = cbuftext;
    } else if (endsWith(path, "objects")) {
      curEvent.objects = cbuftext;
    } else if (endsWith(path, "Target")) {
      curEvent.targets = cbuftext;
    } else if (endsWith(path, "slotNumber") ||
               endsWith(path, "progNumber") ||
               endsWith(path, "progNum") ||
               endsWith(path, "progNo")){
      // Four element names feed this field; the one closed last wins.
      curEvent.progNumber = cbuftext;
    } else if (endsWith(path, "progVer")) {
      curEvent.progVer = cbuftext;
    } else if (endsWith(path, "position2D")){
      curEvent.position2D = cbuftext;
    } else if (endsWith(path, "xCen")){
      if (cbuftext != null && cbuftext.length() > 0) {
        // Empty text stores -1E09F, while non-numeric text throws NumberFormatException out of the
        // handler.
        curEvent.xCen = Float.parseFloat(cbuftext);
      } else curEvent.xCen = -1E09F;
    } else if (endsWith(path, "yCen")){
      if (cbuftext != null && cbuftext.length() > 0) {
        curEvent.yCen = Float.parseFloat(cbuftext);
      } else curEvent.yCen = -1E09F;
    } else if (endsWith(path, "fovX") || endsWith(path, "xFov")){
      if (cbuftext != null && cbuftext.length() > 0) {
        // Keeps the largest value seen: 10, then 20, then 15 leaves 20. A value not above the
        // current xFov is ignored, and so is NaN.
        float f = Float.parseFloat(cbuftext);
        if (f > curEvent.xFov)
          curEvent.xFov = f;
      }
    } else if (endsWith(path, "fovY") || endsWith(path, "yFov")){
      if (cbuftext != null && cbuftext.length() > 0) {
        float f = Float.parseFloat(cbuftext);
        if (f > curEvent.yFov)
          curEvent.yFov = f;
      }
    } else if (endsWith(path, "Group")) {
      // Detaches Params until the next Group opens.
      curGroup = null;
    }

    // The next element's text starts in a fresh buffer.
    charBuf = null;
    this.moveUpPath();
  }


  public void startElement(String uri, String name, String qName, Attributes attributes)
    throws SAXException {
    // The name is pushed first, so the suffix tests below include this element.
    this.addToPath(qName);

    if (this.charBuf != null) {
      // Discards text seen before this tag, such as whitespace or a parent's leading text.
      charBuf = null;
    }

    if (endsWith(path, "/e")) {
      // An e element starts an event with no id; its eventId child must supply one, or the event
      // is dropped at close.
      curEvent = new VOEventData();
      events.add(curEvent);
    } else if (endsWith(path, "VOEventData")) {
      // Uses the ivorn attribute and falls back to id; if both are absent, null reaches the
      // constructor.
      String ivorn = attributes.getValue("ivorn");
      if (ivorn == null)
        ivorn = attributes.getValue("id");
      curEvent = new VOEventData(ivorn);
      curEvent.eventVersion = attributes.getValue("version");
      curEvent.role         = attributes.getValue("role");
      // eventType is derived from the role attribute through VOEventData.roleType.
      curEvent.eventType    = VOEventData.roleType(curEvent.role);
      // The event is added before its children are read, so the close handler removes it if the id
      // or times stay null.
      events.add(curEvent);

    } else if (endsWith(path, "Reference") ||
               endsWith(path, "VOEventData/Citations/EventIVORN")) {
      // Ignore references.
    } else if (endsWith(path, "Group")) {
      // Assumes an enclosing event already set curEvent. Params attach to this group
      // until it closes; a Param outside any Group is skipped.
      curGroupName = attributes.getValue("name");
      // The ParamGroup receives the full name attribute and the path ending at this Group.
      curGroup = new ParamGroup(curGroupName, path);
      curEvent.groups.add(curGroup);
      // "obs_required" becomes "obs", and repeated suffixes go too, so "obs_optional_optional"
      // becomes "obs".
      if (curGroupName != null && endsWith(curGroupName, "_required")) {
        curGroupName = curGroupName.replaceAll("(_required)*$", "");
      } else if (curGroupName != null && endsWith(curGroupName, "_optional")) {
        curGroupName = curGroupName.replaceAll("(_optional)*$", "");
      }

    } else if (endsWith(path, "Param")) {
      String name_  = attributes.getValue("name");
      String value_ = attributes.getValue("value");
      // The Param's name and value come only from attributes; element text is ignored.
      if (curGroup != null)
        curGroup.addParam(new ParamGroup.Param(name_, value_));
    }

    this.lastTag = qName;
  }


  /** Parse an xml string in as if it were a file - use SAX. */
  public void parseString(String xml) throws Exception {
    // Encodes with the platform default charset, while the parser decodes by its own detection and
    // any XML declaration, so non-ASCII text survives only where they agree.
    byte[] bytes = xml.getBytes();
    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Do not resolve external entities.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = factory.newSAXParser();
    try {
      parser.parse(new InputSource(byteStream), this);
    } catch (SAXException e) {
      // Only a SAXException is printed before it is rethrown; other exceptions pass through
      // unprinted.
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Sizes the buffer from available() and reads once. An empty file returns without parsing. The
   * bytes go through the platform charset both ways.
   */
  public void parseFile(File file) throws Exception {
    byte[] bytes;
    try (FileInputStream is = new FileInputStream(file)) {
      int size = is.available();
      if (size <= 0) return;
      bytes = new byte[size];
      is.read(bytes);
    }
    String vo = new String(bytes);
    parseString(vo);
  }

  /**
   * Starts with an empty list; call parseString or parseFile to fill it.
   */
  public EventListXMLParser() {
    events = new Vector<VOEventData>();
  }

  /**
   * @param file
   * @throws Exception
   */
  public EventListXMLParser(File file) throws Exception {
    // Parses during construction, so read and parse failures are thrown from the constructor.
    events = new Vector<VOEventData>();
    parseFile(file);
  }


  /**
   * Parses each file named on the command line in turn and prints one line per kept event: id,
   * start, stop, instrument and title.
   */
  public static void main(String[] args) throws Exception {
    for (int a = 0; a < args.length; a++) {
      for (Object o : new EventListXMLParser(new File(args[a])).getEventList()) {
        VOEventData e = (VOEventData) o;
        System.out.println(e.eventId + "  " + e.startTime + "  " + e.stopTime + "  " + e.instrument + "  " + e.obsTitle);
      }
    }
  }
}
