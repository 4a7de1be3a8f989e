/*
 * Checks that TimeParser.parseTimeString reads each supported layout: ISO date and time with a T
 * or a space, the compact yyyyMMdd form, and each of these with seconds, without seconds or as a
 * bare date. Every field given should be kept, a layout that is not supported should give null,
 * and so should null.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

public class TimeParserTest {

  /**
   * Both sides are in the default time zone, so the comparison holds whatever zone the build runs
   * in.
   */
  private static String parsed(String time_str) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(TimeParser.parseTimeString(time_str));
  }

  @Test
  public void eachFormatFamilyKeepsItsFields() {
    // A fraction of ".7" is expected as 7 milliseconds (".007"), not 700.
    assertEquals("2007-03-04 12:30:45.007", parsed("2007-03-04T12:30:45.7"));
    assertEquals("2007-03-04 12:30:45.000", parsed("2007-03-04T12:30:45"));
    assertEquals("2007-03-04 12:30:45.007", parsed("2007-03-04 12:30:45.7"));
    assertEquals("2007-03-04 12:30:45.000", parsed("2007-03-04 12:30:45"));
    assertEquals("2007-03-04 12:30:00.000", parsed("2007-03-04T12:30"));
    assertEquals("2007-03-04 12:30:00.000", parsed("2007-03-04 12:30"));
    assertEquals("2007-03-04 00:00:00.000", parsed("2007-03-04"));
    assertEquals("2007-03-04 12:30:45.007", parsed("20070304T123045.7"));
    assertEquals("2007-03-04 12:30:45.007", parsed("20070304 123045.7"));
    assertEquals("2007-03-04 12:30:45.000", parsed("20070304T123045"));
    assertEquals("2007-03-04 12:30:45.000", parsed("20070304 123045"));
    // The compact form also takes hours and minutes alone, with the seconds set to zero.
    assertEquals("2007-03-04 12:30:00.000", parsed("20070304 1230"));
    assertEquals("2007-03-04 00:00:00.000", parsed("20070304"));
  }

  @Test
  public void unmatchedOrNullGivesNull() {
    assertNull(TimeParser.parseTimeString("4 March 2007"));
    assertNull(TimeParser.parseTimeString(null));
  }
}
