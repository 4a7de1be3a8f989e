/*
 * Drives PodUploaderImplementation against a local PodServer. Before each test the server starts
 * on a free port, with one account (astro/secret) and a store folder under the temp directory, and
 * it is stopped after the test. Upload events go through a listener into a blocking queue, and
 * nextStatus reads them from there, so each test can wait for the status an upload ends with. Each
 * test checks both that status and what the server wrote to the store.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.telrevia.pod.client.HttpTransferEvent;
import com.telrevia.pod.client.HttpTransferEventListener;
import com.telrevia.pod.client.PodUpload;
import com.telrevia.pod.client.PodUploaderImplementation;

public class PodUploaderImplementationTest {

  @TempDir
  Path dir;
  private File store;
  private HttpServer server;
  private PodUploaderImplementation uploader;
  /**
   * The listener runs on the upload thread; the queue hands its events to the test thread in the
   * order they were sent.
   */
  private final BlockingQueue<HttpTransferEvent> events = new LinkedBlockingQueue<HttpTransferEvent>();
  private final HttpTransferEventListener listener = events::add;

  @BeforeEach
  public void startStandIn() throws Exception {
    store = dir.resolve("store").toFile();
    // Port 0 takes a free port. The store folder is only created once a pod is confirmed, which
    // the failure tests rely on.
    server = PodServer.start(0, "astro", "secret", store);
    uploader = new PodUploaderImplementation("http://localhost:" + server.getAddress().getPort());
  }

  @AfterEach
  public void stopStandIn() {
    server.stop(0);
  }

  private File file(String name, byte[] data) throws Exception {
    return Files.write(dir.resolve(name), data).toFile();
  }

  /**
   * Waits at most 30 seconds, then fails with "no event" rather than hanging the build.
   */
  private int nextStatus() throws Exception {
    HttpTransferEvent evt = events.poll(30, TimeUnit.SECONDS);
    assertNotNull(evt, "no event");
    return evt.getStatus();
  }

  @Test
  public void loginTakesRightPasswordAndRefusesWrongOne() throws Exception {
    uploader.login("astro", "secret");
    FailedLoginException e = assertThrows(FailedLoginException.class, () -> uploader.login("astro", "wrong"));
    // The expected wording is not that of the server's login-failed page ("Incorrect
    // username/password"), so this checks the exception's own message.
    assertTrue(e.getMessage().contains("Incorrect username or password"), e.getMessage());
  }

  @Test
  public void uploadImageWithListenerCompletesAndStoresTheBytes() throws Exception {
    // Filling with i*31 cut to a byte gives a varied pattern, for example 9*31 = 279, which
    // becomes 23. A lost or reordered chunk therefore fails the byte comparison, where an all-zero
    // file would not.
    byte[] image = new byte[70000];
    for (int i = 0; i < image.length; i++) {
      image[i] = (byte) (i * 31);
    }
    uploader.login("astro", "secret");
    PodUpload upload = uploader.uploadImage("Sunspot", "A sunspot", "caption", file("spot.png", image), null, listener);
    assertNotNull(upload);
    assertEquals(HttpTransferEvent.COMPLETE, nextStatus());
    // The server numbers pods from 1, so the first confirmed pod of a fresh server lands in
    // store/1.
    assertArrayEquals(image, Files.readAllBytes(store.toPath().resolve("1/spot.png")));
    BlockingQueue<HttpTransferEvent> second = new LinkedBlockingQueue<HttpTransferEvent>();
    // A second upload on the same login, with a listener of its own.
    uploader.uploadImage("Sunspot", "Again", "caption", file("spot.png", image), null, second::add);
    assertEquals(HttpTransferEvent.COMPLETE, second.poll(30, TimeUnit.SECONDS).getStatus());
    // Waits one second to show that no event of the second upload reaches the first upload's
    // listener.
    assertNull(events.poll(1, TimeUnit.SECONDS), "the first upload's listener hears nothing of the second");
  }

  @Test
  public void uploadMovieWithoutListenerBlocksAndStoresEveryFile() throws Exception {
    uploader.login("astro", "secret");
    File[] voevents = { file("a.xml", "<a/>".getBytes()), file("b.xml", "<b/>".getBytes()) };
    // With no listener, the call returns null. It must also finish the upload before returning,
    // because the store is read straight afterwards without waiting.
    assertNull(uploader.uploadMovie("Jets", "Polar jets", "caption", file("jets.mp4", new byte[] { 0, 1, 2 }),
        file("jets.png", new byte[] { 3, 4 }), voevents, null));
    // Only parts sent as files are written, so the folder holds the movie, the image and both
    // VOEvent files, and none of the plain form fields.
    String[] stored = new File(store, "1").list();
    Arrays.sort(stored);
    assertArrayEquals(new String[] { "a.xml", "b.xml", "jets.mp4", "jets.png" }, stored);
    assertArrayEquals(new byte[] { 0, 1, 2 }, Files.readAllBytes(store.toPath().resolve("1/jets.mp4")));
    assertEquals("<b/>", Files.readString(store.toPath().resolve("1/b.xml")));
  }

  @Test
  public void emptyTitleReportsErrorAndStoresNothing() throws Exception {
    uploader.login("astro", "secret");
    // With an empty title the server marks the pod invalid and refuses to confirm it, so the
    // listener should hear ERROR and nothing reaches the store.
    uploader.uploadImage("", "A sunspot", "caption", file("spot.png", new byte[] { 9 }), null, listener);
    assertEquals(HttpTransferEvent.ERROR, nextStatus());
    assertFalse(store.exists(), "nothing stored");
  }

  @Test
  public void abortJustAfterStartReportsStoppedAndStoresNothing() throws Exception {
    uploader.login("astro", "secret");
    // abort is called on the returned PodUpload as soon as uploadImage returns.
    uploader.uploadImage("Sunspot", "A sunspot", "caption", file("spot.png", new byte[] { 9 }), null, listener).abort();
    assertEquals(HttpTransferEvent.STOPPED, nextStatus());
    assertFalse(store.exists(), "nothing stored");
  }
}
