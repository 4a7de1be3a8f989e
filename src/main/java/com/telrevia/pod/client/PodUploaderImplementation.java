/*
 * Uploads pods to a web server over HTTP through one shared, pooled HttpClient that keeps the
 * session cookies. login posts the credentials to the auth service and checks that the redirected
 * page is the protected ping file; an upload reuses the stored credentials when it finds the
 * session gone. Each upload runs on its own thread and sends two POSTs: a multipart submission
 * that yields a pod id, then a confirmation for that id. Results reach callers as
 * HttpTransferEvents sent to a shared listener set. With no listener, the caller blocks instead
 * and gets no handle.
 */
package com.telrevia.pod.client;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.FailedLoginException;
import javax.security.sasl.AuthenticationException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

public class PodUploaderImplementation implements PodUploader {

	HttpClient client;
	String url;
	String username = "";
	String password = "";

	/**
	 * Listeners of the uploads in progress, held as a raw Set of HttpTransferEventListener and
	 * touched only under this instance's lock in add, remove and fire.
	 */
	Set listeners;
	/**
	 * Static, so every construction reassigns the same logger.
	 */
	static Logger log;

	/**
	 * Maps each asynchronous upload's handle to its running task so abort(PodUpload) can reach the
	 * task.
	 */
	private Map<PodUpload, UploadTask> uploads = new HashMap<PodUpload, UploadTask>();

	public PodUploaderImplementation(String url) {
		System.out.println("PodUploaderImplementation constr " + new Date());
		log = Logger.getLogger(PodUploaderImplementation.class);
		log.debug("PodUploaderImplementation constr");
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

		log.debug("about to connectionManager.getParams");
		HttpConnectionManagerParams params = connectionManager.getParams();
		int maxHostConnections = 10;
		// Allows up to 10 simultaneous connections to one host, so several upload threads and
		// login requests can share this client.
		params.setDefaultMaxConnectionsPerHost(maxHostConnections);
		log.debug("about to new HttpClient");
		client = new HttpClient(connectionManager);

		this.url = url;
		listeners = new HashSet();
		System.out.println("bottom PodUploaderImplementation constr");
	}

	/**
	 * Returns the content of the specified HTTP URL.
	 */
	private String getURLContent(String url) throws IOException {
		GetMethod method = new GetMethod(url);
		String response;
		try {
			// The status code is not checked; whatever body comes back is returned.
			client.executeMethod(method);

			// get that response
			response = method.getResponseBodyAsString();
		} finally {
			// Returns the pooled connection even when executing or reading fails.
			method.releaseConnection();
		}

		return response;
	}

	private int publicPing() throws IOException {
		log.debug("public ping");

		String pingUrl = url + "/ping.txt";
		String response = getURLContent(pingUrl);

		if (response.trim().equals("ping")) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Fetches the ping file under /Nav, which is also login's callback target. Returns 1 only when
	 * the trimmed body is exactly "ping"; the upload task takes anything else as a lost session.
	 */
	private int protectedPing() throws IOException {

		log.debug("protected ping");

		String pingUrl = url + "/Nav/ping.txt";
		String response = getURLContent(pingUrl);

		if (response.trim().equals("ping")) {
			return 1;
		} else {
			return -1;
		}

	}

	public void login(String username, String password) throws FailedLoginException {

		log.debug("login");

		// Nulls become empty strings, so the stored credentials that upload tasks reuse for
		// re-login are never null.
		if (username == null)
			username = "";

		if (password == null)
			password = "";

		// Stored before the request, so they are kept even if this login fails.
		this.username = username;
		this.password = password;

		// Asks the server to send the client back to the protected ping file after login; the
		// redirected body is checked below.
		String callbackUrl = url + "/Nav/ping.txt";
		log.debug("callbackUrl=" + callbackUrl);

		String targetUrl = url + "/auth-service";
		log.debug("targetUrl=" + targetUrl);

		String mount = "";

		try {
			URL urlObj = new URL(url);
			mount = urlObj.getFile();
			log.debug("mount=" + mount);
		} catch (MalformedURLException mue) {
			log.debug(mue);
		}

		try {
			// Create a method instance.
			PostMethod method = new PostMethod(targetUrl);

			method.addParameter("cmd", "submit-login");
			method.addParameter("j_username", username);
			method.addParameter("j_password", password);
			method.addParameter("callback-url", callbackUrl);

			if (mount != null && mount.trim().length() > 0) {
				method.addParameter("mount", mount);
			}

			// Browser-compatible cookie handling keeps the session cookie from the auth service in
			// the client's state for later requests.
			method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
			// Sets a 5000 ms connect timeout on the shared connection manager, so it applies to
			// every later request, uploads included.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

			int status = client.executeMethod(method);
			log.debug("status=" + status);

			// get that response
			String response = method.getResponseBodyAsString();
			log.debug("response=" + response);

			client.getState().getCookies();

			// get the location
			Header locationHeader = method.getResponseHeader("location");
			String redirectLocation = "";
			// Without a location header, the redirect target stays an empty string.
			if (locationHeader != null) {
				redirectLocation = locationHeader.getValue();
			}
			// Released before the second request so the connection goes back to the pool.
			method.releaseConnection();
			log.debug("redirectLocation=" + redirectLocation);

			// will fire off a second GET (redirect method) here
			log.debug("about to GET redirect");
			GetMethod get = new GetMethod(redirectLocation);
			status = client.executeMethod(get);
			log.debug("get status=" + status);
			response = get.getResponseBodyAsString();
			log.debug("response=" + response);

			get.releaseConnection();

			String badLoginStr = "Incorrect username/password";

			// The bad-credentials text is checked first to give a specific message; any other body
			// that is not "ping" is a generic failure.
			if (response.indexOf(badLoginStr) >= 0) {
				throw new FailedLoginException("Incorrect username or password. Error attempting to login to " + url);
			} else if (!response.trim().equals("ping")) {
				throw new FailedLoginException("Error attempting to login to " + url);
			}

		} catch (Exception e) {
			// Everything thrown in the try, including the two FailedLoginExceptions above, is
			// logged and rethrown as a new FailedLoginException whose message embeds the earlier
			// one.
			log.error("Error attempting to login to " + url + ": " + e.getMessage());
			throw new FailedLoginException("Error attempting to login to " + url + ": " + e.getMessage());
		}
	}

	public PodUpload uploadMovie(String title, String description, String thumbnailCaption, File movie, File frameCapture, File voeventFiles[],
			HttpTransferEventListener listener) throws AuthenticationException, IOException {
		// TODO - handle case where listener is null?
		return uploadPod(title, description, thumbnailCaption, movie, frameCapture, voeventFiles, listener);
	}

	public PodUpload uploadImage(String title, String description, String thumbnailCaption, File image, File voeventFiles[], HttpTransferEventListener listener)
			throws AuthenticationException, IOException {
		log.debug("uploadImage");
		// The image goes in the frame-capture slot with a null movie. Null media entries are
		// skipped when the request is built, so only the image is sent.
		return uploadPod(title, description, thumbnailCaption, null, image, voeventFiles, listener);
	}

	private PodUpload uploadPod(String title, String description, String thumbnailCaption, File movie, File frameCapture, File voeventFiles[],
			HttpTransferEventListener listener) throws AuthenticationException, IOException {
		// This order fixes the part order in the request: the movie part, if any, comes before the
		// frame capture.
		File mediaFiles[] = new File[] { movie, frameCapture };
		return uploadPod(title, description, thumbnailCaption, mediaFiles, voeventFiles, listener);
	}

	private PodUpload uploadPod(String title, String description, String thumbnailCaption, File mediaFiles[], File voeventFiles[], HttpTransferEventListener listener)
			throws AuthenticationException, IOException {
		log.debug("uploadPod");

		// Detect whether or not we should operate synchronously
		// synchronously if a listener was not specified
		boolean synchronous = listener == null;

		// With no listener the call blocks and results go only to the listeners of uploads still
		// running.
		if (listener != null) {
			// Registered before the thread starts, so the listener is in the set when the task
			// fires its event. The set keeps one entry per listener, so a listener passed to two
			// concurrent uploads is removed when the first of them finishes.
			addHttpTransferEventListener(listener);
		}

		UploadTask uploadTask = new UploadTask() {
			// Volatile because abort() is called from the caller's thread while run() works on the
			// upload thread.
			private volatile HttpMethod curMethod;
			private volatile boolean abort = false;

			// Sets the flag checked between steps and aborts the request in progress, if any.
			// Before the first POST there is no request, so only the flag acts.
			public void abort() {
				abort = true;
				if (curMethod != null) {
					curMethod.abort();
				}
			}

			public void run() {
				try {
					if (abort)
						throw new IOException("Abort called");

					log.debug("about to protectedPing");
					int pingStatus = protectedPing();
					log.debug("pingStatus=" + pingStatus);

					// A failed protected ping means the session is gone, so login is repeated with
					// the stored credentials. A failure there becomes an AuthenticationException,
					// which the catch below reports as an ERROR event.
					if (pingStatus != 1) { // logged out - need to login
						try {
							login(username, password);
						} catch (FailedLoginException fle) {
							throw new AuthenticationException(fle.getMessage());
						}
					}

					String targetUrl = url + "/pod";
					log.debug("targetUrl=" + targetUrl);

					if (abort)
						throw new IOException("Abort called");

					log.debug("about to new PostMethod");
					PostMethod method = new PostMethod(targetUrl); // this is the first pod submission

					log.debug("about to set curMethod");
					curMethod = method;

					// The first submission carries a fixed category and content type, an empty
					// pod-id and the caller's text fields, sent as multipart so the files can
					// follow.
					List<Part> partList = new ArrayList<Part>();

					partList.add(new StringPart("cmd", "submit-new-pod"));
					partList.add(new StringPart("category", "General"));
					partList.add(new StringPart("content-type", "html"));
					partList.add(new StringPart("pod-id", ""));
					partList.add(new StringPart("title", title));
					partList.add(new StringPart("description", description));
					partList.add(new StringPart("thumbnail_caption", thumbnailCaption));

					log.debug("about to build list of media files");
					if (mediaFiles != null) {
						for (File mediaFile : mediaFiles) {
							// Null entries are skipped, which is how an image upload leaves out
							// the movie.
							if (mediaFile != null) {
								partList.add(new FilePart("client_filename", mediaFile));
							}
						}
					}

					log.debug("about to build list of voevent files");
					if (voeventFiles != null) {
						for (File voeventFile : voeventFiles) {
							// Each voevent file becomes its own "voevent" part, in array order.
							partList.add(new FilePart("voevent", voeventFile));
						}
					}

					log.debug("about to convert Part list to array");
					Part[] parts = partList.toArray(new Part[] {});

					method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));

					log.debug("about to executeMethod on multipartrequest");
					// The HTTP status is only logged; success is judged from the response body
					// below.
					int status = client.executeMethod(method);
					log.debug("multipart status=" + status);

					log.debug("upload pod response=");
					String response = method.getResponseBodyAsString();
					log.debug(response);
					method.releaseConnection();

					log.debug("about to parse response for pod id");
					// Takes the pod id from a hidden field in the returned page: name="pod_id"
					// value="abc12"> gives abc12. Quotes may be single or double, the separator a
					// hyphen or underscore, and the closing quote must be followed directly by >.
					Pattern p = Pattern.compile("name=['\"]pod[-_]id['\"]\\s+value=['\"]([^'\"]+)['\"]>");
					Matcher m = p.matcher(response);
					String podId = "";
					if (m.find()) {
						podId = m.group(1);
					}
					log.debug("podId=" + podId);
					// No match leaves podId empty, so the upload fails here before the
					// confirmation step.
					if (podId == null || podId.trim().length() == 0) {
						throw new IOException("Failed to get pod id from server");
					}

					// TODO - save response to file on client for review in
					// case of failure.
					String parameterErrorIndicationStr = "The gallery input contains errors";
					// Checked after the pod id, so a page that has an id but reports input errors
					// still fails.
					if (response.indexOf(parameterErrorIndicationStr) >= 0) {
						throw new IOException("Missing parameters");
					}

					if (abort)
						throw new IOException("Abort called");

					// Create a method instance.
					method = new PostMethod(targetUrl);
					// The second request confirms the pod created by the first, identified by the
					// parsed id; updating curMethod lets abort() reach this request.
					curMethod = method;

					method.addParameter("cmd", "submit-new-pod");
					method.addParameter("confirm", "1");
					method.addParameter("pod-id", podId);

					log.debug("about to executeMethod for new pod confirmation");
					status = client.executeMethod(method);
					log.debug("confirmation status=" + status);

					log.debug("confirmation response=");
					response = method.getResponseBodyAsString();
					method.releaseConnection();
					log.debug(response);

					String confirmationStr = "Thank you for the POD submission";
					boolean confirmed = false;
					// Only this text in the confirmation page counts as success; the status code
					// does not.
					if (response.indexOf(confirmationStr) >= 0) {
						confirmed = true;
					}

					log.debug("confirmed=" + confirmed);

					HttpTransferEvent evt = new HttpTransferEvent();

					if (confirmed) {
						evt.setMessage("Upload complete");
						evt.setStatus(HttpTransferEvent.COMPLETE);
					} else {
						evt.setMessage("Upload problem. Unable to get server confirmation.");
						evt.setStatus(HttpTransferEvent.ERROR);
					}
					// Fired on the upload thread, so listeners run there, not on the caller's
					// thread.
					fireHttpTransferEvent(evt);
				} catch (Exception e) {
					HttpTransferEvent evt = new HttpTransferEvent();
					// STOPPED is chosen by matching the message thrown by the abort-flag checks.
					// Every other exception, including authentication failure and a missing pod
					// id, is reported as ERROR.
					if ("Abort called".equals(e.getMessage())) {
						evt.setMessage(e.toString());
						evt.setStatus(HttpTransferEvent.STOPPED);
					} else {
						evt.setMessage("Error uploading files: " + e);
						evt.setStatus(HttpTransferEvent.ERROR);
					}
					fireHttpTransferEvent(evt);
				} finally {
					// Frees a request that an error left open, and drops this upload's listener so it
					// hears no later upload.
					if (curMethod != null)
						curMethod.releaseConnection();
					removeHttpTransferEventListener(listener);
				}
			}
		};

		// Spawn a thread and run the above code
		Thread uploadThread = new Thread(uploadTask);
		// Each upload gets a new thread, and the task runs whether or not the caller waits.
		uploadThread.start();

		PodUpload upload = null;
		if (synchronous) {
			// After an hour the call returns while the thread may still be running.
			long timeout = 1000 * 60 * 60; // 1 hour
			try {
				uploadThread.join(timeout);
			} catch (InterruptedException ie) {
				// An interrupt ends the wait early; it is logged and null is returned while the
				// upload continues.
				log.error(ie);
			}
		} else {
			// The handle is the map key for abort, matched by object identity.
			upload = new PodUploadImplementation(this);
			uploads.put(upload, uploadTask);
		}
		// Null in synchronous mode, so a blocking caller has no handle to abort with.
		return upload;
	}

	public void abort(PodUpload upload) {
		// The handle must come from an asynchronous upload on this instance; for any other,
		// including null, no task is found.
		UploadTask task = uploads.get(upload);
		task.abort();
	}

	private synchronized void addHttpTransferEventListener(HttpTransferEventListener listener) {
		listeners.add(listener);
	}

	private synchronized void removeHttpTransferEventListener(HttpTransferEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each event goes to every registered listener, not just the one given to the upload that
	 * produced it. Runs under the same lock as add and remove, so listener callbacks run while
	 * holding that lock.
	 */
	private synchronized void fireHttpTransferEvent(HttpTransferEvent evt) {
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			((HttpTransferEventListener) iter.next()).dataTransferAcknowledged(evt);
		}
	}
}
