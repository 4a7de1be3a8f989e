/*
 * Feeds small XML documents, written to a temp file, through EventListXMLParser and
 * EventDetailXMLParser. It checks how each parser turns elements into VOEventData fields: typed
 * values, joined descriptions, the trimmed goal and the larger field of view. It also checks which
 * events a parser drops and how Param elements are grouped.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XMLParsersTest {

  @TempDir
  Path dir;

  private File file(String xml) throws Exception {
    return Files.writeString(dir.resolve("events.xml"), xml).toFile();
  }

  @Test
  public void listParserReadsTypedFieldsAndDropsIncompleteEvents() throws Exception {
    // Three events: the first is complete, the second has a blank eventId and the third has no
    // stopTime. Only the first should be kept.
    EventListXMLParser parser = new EventListXMLParser(file(
        "<events>"
        + "<e><eventId>ivo://kb#1</eventId><startTime>2007-03-04 10:00:00</startTime>"
        + "<stopTime>20070304 1200</stopTime><receiptTime>2007-03-05</receiptTime>"
        + "<ranking>2.5</ranking><viewCount>7</viewCount><xCen></xCen><yCen>-3.5</yCen>"
        + "<descriptions>All of it</descriptions><target>Sun</target></e>"
        + "<e><eventId> </eventId><startTime>2007-03-04</startTime><stopTime>2007-03-05</stopTime></e>"
        + "<e><eventId>ivo://kb#3</eventId><startTime>2007-03-04</startTime></e>"
        + "</events>"));
    assertEquals(1, parser.size());
    VOEventData e = (VOEventData) parser.getEventList().get(0);
    SimpleDateFormat ymdHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    assertEquals("ivo://kb#1", e.eventId);
    assertEquals("2007-03-04 10:00:00", ymdHms.format(e.startTime));
    // The compact "20070304 1200" layout is accepted here as well.
    assertEquals("2007-03-04 12:00:00", ymdHms.format(e.stopTime));
    assertEquals("2007-03-05 00:00:00", ymdHms.format(e.receiptTime));
    assertEquals(2.5f, e.ranking);
    assertEquals(7, e.viewCount);
    // An empty xCen is read as -1E09F, not as 0.
    assertEquals(-1E09F, e.xCen);
    assertEquals(-3.5f, e.yCen);
    // The list parser reads the "descriptions" element into description and "target" into targets.
    assertEquals("All of it", e.description);
    assertEquals("Sun", e.targets);
  }

  @Test
  public void detailParserJoinsDescriptionsKeepsLargestFovAndDropsEventsWithoutId() throws Exception {
    // In the detail parser the id, role and version come from attributes of VOEventData, and an
    // event without an id is dropped.
    EventDetailXMLParser parser = new EventDetailXMLParser(file(
        "<list>"
        + "<VOEventData id=\"ivo://kb#9\" role=\"prediction\" version=\"2\">"
        + "<Description>first</Description><Description>second</Description>"
        + "<goal> ;; Find jets; ; </goal><fovX>100</fovX><xFov>50</xFov><yFov>20</yFov><fovY>30</fovY>"
        + "<Group name=\"A_optional\"><Param name=\"p\" value=\"1\"/><Param name=\"q\" value=\"2\"/></Group>"
        + "<Group name=\"B\"><Param name=\"r\" value=\"3\"/></Group>"
        + "</VOEventData>"
        + "<VOEventData role=\"test\"><obsTitle>no id</obsTitle></VOEventData>"
        + "</list>"));
    assertEquals(1, parser.size());
    VOEventData e = (VOEventData) parser.getEventList().get(0);
    assertEquals("ivo://kb#9", e.eventId);
    assertEquals("2", e.eventVersion);
    // The lower-case role "prediction" becomes PLANNING_EVENT.
    assertEquals(VOEventData.PLANNING_EVENT, e.eventType);
    // Each Description is followed by a newline, so two of them give "first\nsecond\n".
    assertEquals("first\nsecond\n", e.description);
    // Leading and trailing semicolons and spaces are stripped from the goal: " ;; Find jets; ; "
    // becomes "Find jets".
    assertEquals("Find jets", e.goal);
    // Both fovX and xFov count toward the x field of view and the larger is kept: 100 over 50. For
    // y, 30 beats 20.
    assertEquals(100f, e.xFov);
    assertEquals(30f, e.yFov);
    assertEquals(2, e.groups.size());
    ParamGroup a = (ParamGroup) e.groups.get(0), b = (ParamGroup) e.groups.get(1);
    assertEquals("A_optional", a.name);
    assertEquals(2, a.size());
    assertEquals("2", a.getParam("q"));
    assertEquals("3", b.getParam("r"));
  }

  @Test
  public void bothParsersSkipParamsOutsideGroupsAndKeepUnnamedGroups() throws Exception {
    // The Params before and after the Group are outside any group and should be ignored. The Group
    // has no name attribute but is still kept.
    String xml = "<VOEventData id=\"ivo://kb#5\"><startTime>2007-03-04</startTime><stopTime>2007-03-05</stopTime>"
        + "<Param name=\"before\" value=\"0\"/><Group><Param name=\"p\" value=\"1\"/></Group>"
        + "<Param name=\"after\" value=\"2\"/></VOEventData>";
    // The same XML goes through both parsers, and both should give the same single unnamed group.
    for (Vector<?> events : new Vector<?>[] {
        new EventDetailXMLParser(file(xml)).getEventList(), new EventListXMLParser(file(xml)).getEventList() }) {
      VOEventData e = (VOEventData) events.get(0);
      assertEquals(1, e.groups.size());
      ParamGroup g = (ParamGroup) e.groups.get(0);
      assertEquals(null, g.name);
      assertEquals(1, g.size());
      assertEquals("1", g.getParam("p"));
    }
  }
}
