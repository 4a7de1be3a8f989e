/*
 * Checks IOUtil's two readers against temporary files. readDirectory should give one string per
 * file with its line breaks dropped, and null for a folder that does not exist. readUrl should
 * return text whose non-ASCII characters come back whole even when they fall where one read of the
 * input could end.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IOUtilTest {

  @Test
  public void readDirectoryGivesEachEntryWithLinesJoined(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.xml"), "<a>\n  one\n</a>\n");
    Files.writeString(dir.resolve("b.xml"), "two");
    String[] contents = IOUtil.readDirectory(dir + File.separator);
    // Sorted first because a directory listing gives its entries in no fixed order.
    Arrays.sort(contents);
    assertArrayEquals(new String[] { "<a>  one</a>", "two" }, contents);
    assertNull(IOUtil.readDirectory(dir.resolve("none") + File.separator));
  }

  @Test
  public void readUrlKeepsACharacterSplitAcrossReads(@TempDir Path dir) throws Exception {
    // Built through the platform charset, so it reads back whole whatever that charset is.
    String text = new String(("x".repeat(4095) + "\u00e9\u20ac end").getBytes());
    Path file = Files.write(dir.resolve("body.txt"), text.getBytes());
    // The 4095 single-byte x's put the multi-byte é right at byte 4095, so a read of 4096 bytes
    // would end inside it. Comparing only from index 4090 checks that tail and skips the run of
    // x's.
    assertEquals(text.substring(4090), IOUtil.readUrl(file.toUri().toString()).substring(4090));
  }
}
