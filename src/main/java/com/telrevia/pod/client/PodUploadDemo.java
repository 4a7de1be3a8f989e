/*
 * Command-line example that logs in and uploads one image, printing each transfer event it
 * receives. main builds an uploader for the URL in the pod.url system property, falling back to a
 * fixed default. It needs exactly three arguments: username, password and image path. Because it
 * passes itself as listener, the upload runs on a background thread: main prints "did uploadImage"
 * right after starting it, and dataTransferAcknowledged later prints the outcome from that thread.
 */
package com.telrevia.pod.client;

import java.io.File;

public class PodUploadDemo implements HttpTransferEventListener {

    public void dataTransferAcknowledged(HttpTransferEvent evt) {
        System.out.println("Received HttpTransferEvent");
        String message = evt.getMessage();
        System.out.println("Message=" + message);
        int status = evt.getStatus();

        if (status == HttpTransferEvent.COMPLETE) {
            System.out.println("transfer complete.");
        } else {
            System.out.println("status=" + status);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("main");
        PodUploadDemo test = new PodUploadDemo();

        String url = System.getProperty("pod.url", "https://pod.example");

        PodUploader uploader = new PodUploaderImplementation(url);

        if (args != null && args.length == 3) {
        	String username = args[0];
        	String password = args[1];
        	// A failed login throws FailedLoginException out of main before any upload starts.
        	uploader.login(username, password);
        	
        	String title = "my title";
        	String description = "this pod was uploaded from a java client";
        	String thumbnailCaption = "my caption";
        	String imagePath = args[2];
        	
        	// A null array adds no voevent parts to the request.
        	File voevents[] = null;
        	HttpTransferEventListener listener = test;
    		System.out.println("about to uploadImage");
        	uploader.uploadImage(title, description, thumbnailCaption, new File(imagePath), voevents, listener);
    		System.out.println("did uploadImage");
        	
        } else {
            System.out.println("Usage: PodUploadDemo <username> <password> < file>");
        }
        
    }
}
