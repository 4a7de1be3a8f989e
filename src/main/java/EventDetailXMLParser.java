/*
 * Parses VOEvent-style XML with a SAX handler into VOEventData records, one per VOEventData
 * element. startElement appends each element name to a slash-separated path, creates the event
 * when a VOEventData element opens, and attaches Group and Param attributes to it. characters
 * collects element text. endElement tests the path's case-insensitive suffix against a chain of
 * names, copies the trimmed text into the first matching field, then pops the path. Callers run
 * parseString or parseFile, or the file constructor, and then read getEventList or size; one
 * instance keeps its list across parses, so a second parse appends to the same events.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The parse cursor (path, curEvent, curGroup, charBuf) lives in instance fields, so one instance
 * must not run two parses at the same time.
 */
public class EventDetailXMLParser extends DefaultHandler {
  /**
   * Events in document order; each is added when its VOEventData element opens and may be removed
   * again when it closes.
   */
  private Vector<VOEventData> events;
  // store parsed information.
  private VOEventData curEvent;         // The current event being updated.
  public  String  featuresFound;
  /**
   * Holds the Group name with a trailing _required or _optional stripped; the ParamGroup object
   * itself keeps the unstripped name.
   */
  private String  curGroupName = "";    // The current group being parsed.
  /**
   * Receives Param elements. It is set when a Group opens and cleared when any Group closes, so
   * Params that follow a nested Group's end inside its parent are skipped.
   */
  private ParamGroup curGroup;
  /**
   * Holds the names of the open elements, for example "/root/VOEventData/startTime"; it returns to
   * empty after a complete document.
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
   * Returns the live vector, not a copy, so later parses on this instance add to the list the
   * caller holds.
   */
  public Vector getEventList() { return events; }

  /**
   * Every path match uses this case-insensitive suffix test. endsWith("/a/VOEventData/Date",
   * "date") is true, and so is any name that merely ends in the word, such as "updateDate".
   */
  public static boolean endsWith(String tag, String item) {
    return tag.toLowerCase().endsWith(item.toLowerCase());
  }
  
  /**
   * Puts sep between the items: {"a","b","c"} with "," gives "a,b,c", and an empty array gives "".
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
    // Null or any text containing "inf" or "nan" in any case yields NaN. Other text goes to
    // Float.parseFloat, which throws on non-numbers.
    // Check for special string values first.
    if (val == null || val.matches (".*[iI][nN][fF].*") || val.matches(".*[nN][aA][nN].*"))
      return Float.NaN;

    // For any other string value, use the standard method to convert the string.
    return Float.parseFloat(val);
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
   * Drops the last segment: "/a/b" becomes "/a", and "/a" becomes "". Each call must pair with an
   * earlier addToPath, or substring fails on an empty path.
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
   * SAX may deliver one text node in several calls, so chunks are appended rather than replaced.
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
   * Tests the path before popping it, so each branch sees this element's own name at the end. Only
   * the first matching branch runs, and the text it reads is whatever arrived since the last start
   * or end tag.
   */
  public void endElement(String uri, String name, String qName) {
    String cbuftext = "";
    if (charBuf != null)
      cbuftext = charBuf.toString().trim();

    // Removal takes the last vector entry. That entry is this event, because the event was
    // appended when its element opened and only a nested VOEventData would add another.
    if (endsWith(path, "VOEventData")) {

      if (curEvent != null && curEvent.eventId == null) {
        System.err.println("Malformed event.  Removing from events.size()="+
                           events.size());
        events.remove(events.size()-1); // TODO drops record.
      }

    } else if (endsWith(path, "Description")) {
      // Each matching element adds a line, so two with "A" and "B" give "A\nB\n". Any path ending
      // in Description matches, not only direct children of the event.
      if (curEvent.description == null)
        curEvent.description = cbuftext + "\n";
      else
        curEvent.description += cbuftext + "\n";
    } else if (endsWith(path, "startTime")) {
      // The suffixes for startTime, stopTime, date and receiptTime are unqualified, so these
      // fields fill from any depth. The date branch also catches names such as "updateDate".
      curEvent.startTime = TimeParser.parseTimeString(cbuftext);
    } else if (endsWith(path, "stopTime")) {
      curEvent.stopTime = TimeParser.parseTimeString(cbuftext);
    } else if (endsWith(path, "date")) {
      curEvent.date = TimeParser.parseTimeString(cbuftext);
    } else if (endsWith(path, "receiptTime")) {
      curEvent.receiptTime = TimeParser.parseTimeString(cbuftext);
    } else if (endsWith(path, "VOEventData/contactName")) {
      // From here on, most branches require the element to sit directly under a VOEventData
      // element.
      curEvent.contactName = cbuftext;
    } else if (endsWith(path, "VOEventData/contactInstitution")) {
      curEvent.contactInstitution = cbuftext;
    } else if (endsWith(path, "VOEventData/contactUri")) {
      curEvent.contactUri = cbuftext;
    } else if (endsWith(path, "VOEventData/contactAddress")) {
      curEvent.contactAddress = cbuftext;
    } else if (endsWith(path, "VOEventData/contactTelephone")) {
      curEvent.contactTelephone = cbuftext;
    } else if (endsWith(path, "VOEventData/contactEmail")) {
      curEvent.contactEmail = cbuftext;
    } else if (endsWith(path, "VOEventData/telescope")) {
      curEvent.telescope = cbuftext;
    } else if (endsWith(path, "VOEventData/instrument")) {
      curEvent.instrument = cbuftext;
    } else if (endsWith(path, "VOEventData/tohbans")) {
      curEvent.tohbans = cbuftext;
    } else if (endsWith(path, "VOEventData/planners")) {
      curEvent.planners = cbuftext;
    } else if (endsWith(path, "VOEventData/observers")) {
      curEvent.observers = cbuftext;
    } else if (endsWith(path, "VOEventData/concept")) {
      curEvent.concept = cbuftext;
    } else if (endsWith(path, "VOEventData/goal")) {
      // Strips leading and trailing runs of spaces and semicolons, so "; a; b ;" becomes "a; b".
      curEvent.goal = cbuftext.replaceAll("^[ ;]+", "");
      curEvent.goal = curEvent.goal.replaceAll("[ ;]+$", "");
    } else if (endsWith(path, "VOEventData/purpose")) {
      curEvent.purpose = cbuftext;
    } else if (endsWith(path, "VOEventData/obsId")) {
      curEvent.obsId = cbuftext;
    } else if (endsWith(path, "VOEventData/obsTitle")) {
      curEvent.obsTitle = cbuftext;
    } else if (endsWith(path, "VOEventData/obsNum")) {
      curEvent.obsNum = cbuftext;
    } else if (endsWith(path, "VOEventData/noaaNum")) {
      curEvent.noaaNum = cbuftext;
    } else if (endsWith(path, "VOEventData/jopId")) {
      curEvent.jopId = cbuftext;
    } else if (endsWith(path, "VOEventData/jop")) {
      curEvent.jop = cbuftext;
    } else if (endsWith(path, "VOEventData/joinSb")) {
      curEvent.joinSb = cbuftext;
    } else if (endsWith(path, "VOEventData/sciObjectives")) {
      curEvent.sciObjectives = cbuftext;
    } else if (endsWith(path, "VOEventData/objects")) {
      curEvent.objects = cbuftext;
    } else if (endsWith(path, "VOEventData/Target")) {
      curEvent.targets = cbuftext;
    } else if (endsWith(path, "VOEventData/slotNumber") ||
               endsWith(path, "VOEventData/progNumber") ||
               endsWith(path, "VOEventData/progNum") ||
               endsWith(path, "VOEventData/progNo")){
      // Four element names feed the same field; the one closed last wins.
      curEvent.progNumber = cbuftext;
    } else if (endsWith(path, "VOEventData/progVer") ||
               endsWith(path, "VOEventData/PROGVER")) {
      curEvent.progVer = cbuftext;
    } else if (endsWith(path, "VOEventData/xCen")){
      // Empty text stores -1E09F. Non-numeric text makes Float.parseFloat throw
      // NumberFormatException, which ends the parse.
      if (cbuftext != null && cbuftext.length() > 0) {
        curEvent.xCen = Float.parseFloat(cbuftext);
      } else curEvent.xCen = -1E09F;
    } else if (endsWith(path, "VOEventData/yCen")){
      if (cbuftext != null && cbuftext.length() > 0) {
        curEvent.yCen = Float.parseFloat(cbuftext);
      } else curEvent.yCen = -1E09F;
    } else if (endsWith(path, "VOEventData/fovX") || endsWith(path, "VOEventData/xFov")){
      if (cbuftext != null && cbuftext.length() > 0) {
        // Keeps the largest value seen: fovX 10, then 20, then 15 leaves 20. A value not above the
        // event's current xFov is ignored, and so is NaN, which compares false.
        float f = Float.parseFloat(cbuftext);
        if (f > curEvent.xFov)
          curEvent.xFov = f;
      }
    } else if (endsWith(path, "VOEventData/fovY") || endsWith(path, "VOEventData/yFov")){
      if (cbuftext != null && cbuftext.length() > 0) {
        float f = Float.parseFloat(cbuftext);
        if (f > curEvent.yFov)
          curEvent.yFov = f;
      }
    } else if (endsWith(path, "Group")) {
      // Detaches Params until the next Group opens.
      curGroup = null;
    }

    // Clearing the buffer means text between this end tag and the next tag starts a new buffer.
    charBuf = null;
    this.moveUpPath();
  }


  public void startElement(String uri, String name, String qName, Attributes attributes)
    throws SAXException {
    // The name is pushed first, so every suffix test below sees a path that includes this element.
    this.addToPath(qName);

    // Discards text seen before this tag, such as whitespace or a parent's leading text.
    if (this.charBuf != null) {
      charBuf = null;
    }

    if (endsWith(path, "VOEventData")) {
      // Uses the ivorn attribute and falls back to id; if both are absent, null is passed to the
      // constructor.
      String ivorn = attributes.getValue("ivorn");
      if (ivorn == null)
        ivorn = attributes.getValue("id");
      curEvent = new VOEventData(ivorn);
      curEvent.eventVersion = attributes.getValue("version");
      curEvent.role         = attributes.getValue("role");
      // eventType is derived from the role attribute through VOEventData.roleType and is not
      // recomputed later.
      curEvent.eventType    = VOEventData.roleType(curEvent.role);

      // The event is added when it opens, before its children are read, so the close handler has
      // to take it out again when eventId stays null.
      events.add(curEvent);

    } else if (endsWith(path, "Reference") ||
               endsWith(path, "VOEventData/Citations/EventIVORN")) {
      // Ignore references.
    } else if (endsWith(path, "Group")) {
      // Assumes an enclosing VOEventData has already set curEvent. Params attach to this
      // group until it closes.
      curGroupName = attributes.getValue("name");
      // The ParamGroup receives the full name attribute and the path ending at this Group.
      curGroup = new ParamGroup(curGroupName, path);
      curEvent.groups.add(curGroup);
      // "obs_required" becomes "obs"; the pattern also removes repeated suffixes, so
      // "obs_optional_optional" becomes "obs".
      if (curGroupName != null && endsWith(curGroupName, "_required")) {
        curGroupName = curGroupName.replaceAll("(_required)*$", "");
      } else if (curGroupName != null && endsWith(curGroupName, "_optional")) {
        curGroupName = curGroupName.replaceAll("(_optional)*$", "");
      }

    } else if (endsWith(path, "Param")) {
      // Params take name and value from attributes; element text is ignored. A Param outside any
      // Group is skipped.
      String name_  = attributes.getValue("name");
      String value_ = attributes.getValue("value");
      if (curGroup != null)
        curGroup.addParam(new ParamGroup.Param(name_, value_));
    }

    this.lastTag = qName;
  }


  /** Parse an xml string in as if it were a file - use SAX. */
  public void parseString(String xml) throws Exception {
    // Encodes with the platform default charset, while the parser decodes the bytes from its own
    // detection and any XML declaration. Non-ASCII text survives only where the two agree.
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
   * Sizes the buffer from available() and reads once. An empty file returns without parsing and
   * adds no events. The bytes are decoded with the platform charset, and parseString re-encodes
   * them the same way.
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
  public EventDetailXMLParser() {
    events = new Vector<VOEventData>();
  }

  /**
   * @param file
   * @throws Exception
   */
  public EventDetailXMLParser(File file) throws Exception {
    // Parses during construction, so a read or parse failure is thrown from the constructor.
    events = new Vector<VOEventData>();
    parseFile(file);
  }


  /**
   * Parses each file named on the command line in turn and prints one line per kept event: id,
   * start, stop, instrument and title, separated by two spaces.
   */
  public static void main(String[] args) throws Exception {
    for (int a = 0; a < args.length; a++) {
      for (Object o : new EventDetailXMLParser(new File(args[a])).getEventList()) {
        VOEventData e = (VOEventData) o;
        System.out.println(e.eventId + "  " + e.startTime + "  " + e.stopTime + "  " + e.instrument + "  " + e.obsTitle);
      }
    }
  }
}
