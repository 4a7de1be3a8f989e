/*
 * Holds one event's data as public fields, most of them null until set. Integer codes stand for
 * the event's role and its citation kind, and static helpers convert those codes to and from their
 * text tags. compareTo orders events newest start time first, which is the order searchEvents
 * returns them in.
 */
import java.util.Date;
import java.util.Vector;

public class VOEventData implements Comparable {

  /**
   * Sorts descending by startTime, so an event starting 2007-03-05 comes before one starting
   * 2007-03-04. Both startTimes must be non-null, and o must be a VOEventData or the cast fails.
   */
  public int compareTo(Object o) {
    VOEventData event2 = (VOEventData) o;
    if (this == null || event2 == null) {
      return 0;
    }
    // Sort ... LATEST START_TIME FIRST!
    return event2.startTime.compareTo(this.startTime);
  }
  
  /**
   * Role codes returned by roleType; ANY_EVENT also covers a blank or unrecognised role.
   */
  public static final int ANY_EVENT         = -1;
  public static final int OBSERVATION_EVENT =  0;
  public static final int PLANNING_EVENT    =  1;
  public static final int CITATION_EVENT    =  2;
  public static final int UTILITY_EVENT     =  1000;
  public static final int TEST_EVENT        =  10000;
  
  /**
   * Citation kinds returned by citationType, which uses -1 for a blank or unknown tag.
   */
  public static final int FOLLOWUP_CITATION   = 0;
  public static final int SUPERSEDES_CITATION = 1;
  public static final int RETRACTION_CITATION = 2;

  public String role = null;

  public String eventId  = null;
  public String eventVersion = null;
  
  /**
   * Stays ANY_EVENT until a role code is assigned.
   */
  public int eventType = ANY_EVENT;
  
  public String progVer = null;  /* TODO: Need to double check this. */
  public String progNumber = null;
  
  public String jopId = null;
  public String publisherId = null;

  public String dateStr  = null;
  public Date   date = null;

  public String contactName  = null;
  public String contactInstitution = null;
  public String contactUri  = null;
  public String contactAddress  = null;
  public String contactTelephone  = null;
  public String contactEmail  = null;
  
  public String observatory = null;
  public String telescope = null;
  public String instrument = null;
  public String tohbans = null;
  public String planners = null;
  public String observers = null;
  
  public String obsId = null;
  public String obsNum = null;
  public String obsTitle = null;
  public String concept = null;
  public String goal = null;
  public String purpose = null;
  public String sciObjectives = null;
  
  public String objects = null;
  public String noaaNum = null;
  
  public String jop = null;
  public String joinSb = null;
  public String targets = null;
  
  public String parentUrl = null;

  public String coordinateSystem = null;
  public String startTimeStr = null;
  public String stopTimeStr = null;
  public Date   startTime = null;
  public Date   stopTime = null;
  public Date   receiptTime = null;
  
  public String position2D = null;
  public String units2D = null;
  
  public String cadences = null;

  public float posX = 0.0f;
  public float posY = 0.0f;

  public float xCen = 0.0f;
  public float yCen = 0.0f;
  public float xFov = 0.0f;
  public float yFov = 0.0f;

  public float bboxLlX = 0.0f;
  public float bboxLlY = 0.0f;
  public float bboxUrX = 0.0f;
  public float bboxUrY = 0.0f;

  public String uModes = null;
  public String waveIds = null;
  public String wavelengths = null;
  public float  ranking  = 0.0f;
  public String minCadence = null;
  public String maxCadence = null;
  public int minImages = -1;
  public int maxImages = -1;

  public int viewCount = 0;

  public String xml = null;
  
  public Vector groups = null;  /* This belongs in subclass for XML parser. */

  public Vector citations = null; /* planning, citations, ... */
  public Vector references = null;
  
  public String category = null;
  public String catalogLink = null;
  public String note = null;

  public String description = "";
  
  public static int roleType(String role_str) {
    // Null, empty or whitespace-only tags give ANY_EVENT. Other tags match case-insensitively, so
    // "Prediction" gives PLANNING_EVENT.
    if (role_str == null || role_str.matches("^\\s*$")) {
      return ANY_EVENT;
    }
    if (role_str.equalsIgnoreCase("prediction"))  return PLANNING_EVENT;
    if (role_str.equalsIgnoreCase("observation")) return OBSERVATION_EVENT;
    if (role_str.equalsIgnoreCase("citation"))    return CITATION_EVENT;
    if (role_str.equalsIgnoreCase("utility"))     return UTILITY_EVENT;
    if (role_str.equalsIgnoreCase("test"))        return TEST_EVENT;
    return ANY_EVENT;
  }
  
  public static String roleString(int type) {
    // Inverse of roleType for the known codes, so roleString(roleType("Observation")) is
    // "observation"; ANY_EVENT and any other code give "(unknown)".
    if (type == OBSERVATION_EVENT)  return "observation";
    if (type == CITATION_EVENT)     return "citation";
    if (type == PLANNING_EVENT)     return "prediction";
    if (type == UTILITY_EVENT)      return "utility";
    if (type == TEST_EVENT)         return "test";
    return "(unknown)";
  }

  public static int citationType(String tag) {
    // Null or blank tags give -1, the same result as an unrecognised tag; matching ignores case.
    if (tag == null || tag.matches("^\\s*$")) {
      return -1;
    }
    if (tag.equalsIgnoreCase("followup")) return FOLLOWUP_CITATION;
    if (tag.equalsIgnoreCase("supersedes")) return SUPERSEDES_CITATION;
    if (tag.equalsIgnoreCase("retraction")) return RETRACTION_CITATION;
    return -1;
  }
  
  public VOEventData() {
    // Both constructors create empty groups, citations and references lists, so callers can add to
    // them without null checks.
    groups = new Vector();
    citations = new Vector();
    references = new Vector();
    description = "";
  }

  public VOEventData(String event_id) {
    // Differs from the no-argument constructor only in setting eventId.
    eventId = event_id;
    groups = new Vector();
    citations = new Vector();
    references = new Vector();
    description = "";
  }

}
