/*
 * Checks the static mappings of VOEventData between role names and role constants and from
 * citation names to citation constants. It also checks the natural ordering that Collections.sort
 * uses on a list of events.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class VOEventDataTest {

  @Test
  public void roleTypeAndRoleStringMapBothWays() {
    int[] types = { VOEventData.OBSERVATION_EVENT, VOEventData.PLANNING_EVENT, VOEventData.CITATION_EVENT,
                    VOEventData.UTILITY_EVENT, VOEventData.TEST_EVENT };
    for (int type : types) {
      // roleString gives a name that, once upper-cased, roleType maps back to the same constant.
      assertEquals(type, VOEventData.roleType(VOEventData.roleString(type).toUpperCase()));
    }
    // "Prediction" is taken as another name for a planning event.
    assertEquals(VOEventData.PLANNING_EVENT, VOEventData.roleType("Prediction"));
    assertEquals(VOEventData.ANY_EVENT, VOEventData.roleType(null));
    assertEquals(VOEventData.ANY_EVENT, VOEventData.roleType("  "));
    // Lower-case "planning" gives ANY_EVENT, so roleType does not ignore case, unlike
    // citationType.
    assertEquals(VOEventData.ANY_EVENT, VOEventData.roleType("planning"));
    assertEquals("(unknown)", VOEventData.roleString(VOEventData.ANY_EVENT));
  }

  @Test
  public void citationTypeIgnoresCaseAndRejectsUnknown() {
    assertEquals(VOEventData.FOLLOWUP_CITATION, VOEventData.citationType("FollowUp"));
    assertEquals(VOEventData.SUPERSEDES_CITATION, VOEventData.citationType("supersedes"));
    assertEquals(VOEventData.RETRACTION_CITATION, VOEventData.citationType("RETRACTION"));
    assertEquals(-1, VOEventData.citationType(""));
    assertEquals(-1, VOEventData.citationType(null));
    // citationType gives -1 for an empty, null or unknown name.
    assertEquals(-1, VOEventData.citationType("reply"));
  }

  @Test
  public void sortPutsLatestStartFirst() {
    Vector<VOEventData> events = new Vector<VOEventData>();
    for (long t : new long[] { 2000L, 3000L, 1000L }) {
      VOEventData e = new VOEventData("ivo://test#" + t);
      e.startTime = new Date(t);
      events.add(e);
    }
    // Uses VOEventData's compareTo, which should order by start time, latest first: 3000, 2000,
    // 1000.
    Collections.sort(events);
    assertEquals("ivo://test#3000", events.get(0).eventId);
    assertEquals("ivo://test#2000", events.get(1).eventId);
    assertEquals("ivo://test#1000", events.get(2).eventId);
  }
}
