/*
 * Converts a date or date-time string to a Date by trying a fixed list of SimpleDateFormat
 * patterns in turn; main prints the sample strings that the list accepts.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeParser {

  /**
   * Order matters: parse can match a prefix of the input and ignore the rest, so fuller patterns
   * come first. If "yyyy-MM-dd" were tried before the others, "2007-03-04 10:20" would lose its
   * time.
   */
  private static String timeFormatStrs[] = {
    "yyyy-MM-dd'T'HH:mm:ss.S",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss.S",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd'T'HH:mm",
    "yyyy-MM-dd HH:mm",
    "yyyy-MM-dd",
    "yyyyMMdd'T'HHmmss.S",
    "yyyyMMdd HHmmss.S",
    "yyyyMMdd'T'HHmmss",
    "yyyyMMdd HHmmss",
    "yyyyMMdd HHmm",
    "yyyyMMdd",
  };

  public static Date parseTimeString(String time_str) {
    // Iterate over a list of parse formats; the first successful parse wins.
    Date date = null;
    for (String format_str : timeFormatStrs) {
      // A new formatter per attempt keeps calls independent of one another. Any exception from
      // parse is swallowed and the next pattern is tried. For example, "20070304" fails every
      // dashed pattern and every pattern with a time part, then parses with "yyyyMMdd" as midnight
      // on 4 March 2007.
      SimpleDateFormat ymd = new SimpleDateFormat(format_str);
      try {
        date = ymd.parse(time_str);
      }
      catch (Exception e) {}
      if (date != null) {
        return date;
      }
    }

    // Null means no pattern matched.
    return null;
  }

  public static void main(String[] args) {

    String[] test_strings = new String[] {
      "20070304",
      "2007-03-04",
      "4 March 2007",
      "04 March 2007",
      "4 Mar 2007",
      "4 mar 2007",
      "4/mar/2007",
      "4-mar-2007",
      "4 March 07",
      "4 mar 07",
      "4-mar-07",
      "mar 4 2007",
      "mar 4 07",
      "March 4 2007",
      "3-4-2007",
      "3-4-07",
      "4-3-2007",
      "4-3-07",
      "4 Mar",
    };
    SimpleDateFormat ymdHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    for (String time_str : test_strings) {
      // Strings that no pattern accepts print nothing.
      Date date = TimeParser.parseTimeString(time_str);
      if (date != null) {
        System.out.println("Parsed '" + time_str + "' --> " + ymdHms.format(date));
      }
    }
  }
}
