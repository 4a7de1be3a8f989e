/*
 * Example caller of SotKbClient: searches the time range given on the command line, prints one
 * line per event found, then the detail of the first. The KB address comes from -Dsotkb.url.
 *   java -cp 'target/classes:target/lib/*' examples/SotKbExample.java START STOP [INSTRUMENT]
 * START and STOP are any time that TimeParser reads; INSTRUMENT is HINODE_SOT, HINODE_XRT or TRACE.
 */
import java.util.Date;
import java.util.Vector;

public class SotKbExample {

  public static void main(String[] args) {
    Date start = args.length >= 2 ? TimeParser.parseTimeString(args[0]) : null;
    Date stop = args.length >= 2 ? TimeParser.parseTimeString(args[1]) : null;
    if (start == null || stop == null) {
      System.out.println("Usage: SotKbExample START STOP [HINODE_SOT|HINODE_XRT|TRACE]");
      return;
    }
    SotKbClient.Instrument instrument = args.length > 2 ? SotKbClient.Instrument.valueOf(args[2]) : null;

    Vector<VOEventData> events = SotKbClient.searchEvents(start, stop, instrument, null);
    if (events == null) {
      return;
    }
    for (VOEventData e : events) {
      System.out.println(e.eventId + "  " + e.startTime + "  " + e.stopTime + "  " + e.instrument + "  " + e.obsTitle);
    }

    VOEventData detail = SotKbClient.getEventDetail(events.get(0).eventId);
    if (detail == null) {
      return;
    }
    System.out.println();
    System.out.println("Title: " + detail.obsTitle);
    System.out.print("Description: " + detail.description);
    for (Object g : detail.groups) {
      ParamGroup group = (ParamGroup) g;
      for (Object p : group.getParams().values()) {
        ParamGroup.Param param = (ParamGroup.Param) p;
        System.out.println(group.name + ": " + param.name + " = " + param.value);
      }
    }
  }
}
