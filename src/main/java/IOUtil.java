import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/* Utility functions. */

public class IOUtil {
  /**
   * Reads the whole body in chunks of up to 4096 bytes, then decodes it with the platform charset.
   * With strip, lines are joined without breaks, so "a\nb" gives "ab".
   */
  public static String readUrl(String urlstr, boolean strip) throws java.lang.Exception{
    URL url = new URL(urlstr);
    URLConnection con = url.openConnection();
    con.connect();
    InputStream is = con.getInputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[4096];
      int n = is.read(buf);

      // read returns -1 at end of stream; the loop also stops on 0.
      while (n > 0) {
        body.write(buf, 0, n);
        n = is.read(buf);
      }
    } finally {
      is.close();
      if (con instanceof HttpURLConnection) ((HttpURLConnection)con).disconnect();
    }
    String str = body.toString();
    if (strip) {
      BufferedReader reader = new BufferedReader(new StringReader(str));
      String joined="";
      String line="";
      while((line=reader.readLine()) != null)
        joined += line;
      return joined;
    }else
        return str;
  }

  public static String readUrl(String urlstr) throws java.lang.Exception {
    return readUrl(urlstr, false);
    }

  /**
   * Reads each entry of the directory as a file url, lines joined; one string per entry, in the
   * order File.list gives. Null when urlstr is no directory.
   */
  public static String[] readDirectory(String urlstr) throws java.lang.Exception{
    File d = new File(urlstr);
    String[] dirls = d.list();

    String[] contents= null;
    if (dirls != null){
      contents = new String[dirls.length];
      for (int i=0; i<dirls.length; i++){
        // The entry name is appended directly, so urlstr must already end with a separator.
        String fileUrl = new File(urlstr+dirls[i]).toURI().toString();
        contents[i] = IOUtil.readUrl(fileUrl, true);
      }
    }
    return contents;
  }
}
