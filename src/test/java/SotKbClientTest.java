/*
 * Runs SotKbClient against a local SotKbServer that serves the event XML files in stubs/sotkb. The
 * sotkb.url system property points the client at that server, as the example's -Dsotkb.url does.
 * The tests cover the order of search results, the instrument and text filters, null for a search
 * with no match, and the detail of one event with its parameter groups.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class SotKbClientTest {

  private static HttpServer server;

  @BeforeAll
  public static void startStandIn() throws Exception {
    server = SotKbServer.start(0, new File("stubs/sotkb"));
    // Set before any SotKbClient call and cleared after the last test, so that the address does
    // not carry over into other test classes in the same JVM.
    System.setProperty("sotkb.url", "http://localhost:" + server.getAddress().getPort() + "/sot-data");
  }

  @AfterAll
  public static void stopStandIn() {
    server.stop(0);
    System.clearProperty("sotkb.url");
  }

  private static String ids(Vector<VOEventData> events) {
    String ids = "";
    for (VOEventData e : events) {
      ids += e.eventId.substring(e.eventId.indexOf('#') + 1) + " ";
    }
    return ids.trim();
  }

  @Test
  public void searchReturnsOverlappingEventsLatestFirst() {
    Vector<VOEventData> all = SotKbClient.searchEvents(TimeParser.parseTimeString("2007-03-04 11:00"),
        TimeParser.parseTimeString("2007-03-05 08:30"), null, null);
    // Results come latest start first.
    assertEquals("sot-20070305-polar xrt-20070304-loops sot-20070304-flux", ids(all));
    VOEventData flux = all.get(2);
    assertEquals("SOT", flux.instrument);
    // The description of a listed event keeps each line, joined by a newline.
    assertEquals("Filtergrams of the leading sunspot.\nStokes maps every ten minutes.", flux.description);
    assertEquals(160f, flux.xFov);

    assertEquals("sot-20070305-polar sot-20070304-flux", ids(SotKbClient.searchEvents(
        TimeParser.parseTimeString("2007-03-04"), TimeParser.parseTimeString("2007-03-06"),
        SotKbClient.Instrument.HINODE_SOT, null)));
    // The three extra search terms after the null instrument narrow the range to the single XRT
    // event.
    assertEquals("xrt-20070304-loops", ids(SotKbClient.searchEvents(
        TimeParser.parseTimeString("2007-03-04"), TimeParser.parseTimeString("2007-03-06"),
        null, "loops", "x-ray arcade", "10944")));
  }

  @Test
  public void searchMatchingNothingGivesNull() {
    // A search that matches nothing gives null rather than an empty Vector, which is why callers
    // check for null.
    assertNull(SotKbClient.searchEvents(TimeParser.parseTimeString("2007-03-04 12:30"),
        TimeParser.parseTimeString("2007-03-04 13:00"), SotKbClient.Instrument.HINODE_SOT, null));
  }

  @Test
  public void eventDetailHasItsGroupsAndUnknownIdGivesNull() {
    VOEventData e = SotKbClient.getEventDetail("ivo://sot.kb/obs#sot-20070304-flux");
    assertEquals("Flux emergence in AR 10944", e.obsTitle);
    assertEquals(VOEventData.OBSERVATION_EVENT, e.eventType);
    assertEquals("Track new flux", e.goal);
    ParamGroup group = (ParamGroup) e.groups.get(0);
    assertEquals("FG_required", group.name);
    assertEquals("G-band 4305", group.getParam("wavelength"));
    assertEquals("30s", group.getParam("cadence"));

    // For an unknown id the server answers with an empty <events/> list, and the client turns that
    // into null.
    assertNull(SotKbClient.getEventDetail("ivo://sot.kb/obs#none"));
  }
}
