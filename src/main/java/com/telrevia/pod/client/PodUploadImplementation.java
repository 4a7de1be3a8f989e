/*
 * Upload handle that forwards abort to the uploader that issued it. It defines no equals or
 * hashCode, so each instance is a distinct map key.
 */
package com.telrevia.pod.client;

public class PodUploadImplementation implements PodUpload {

    private PodUploader podUploader;

    public PodUploadImplementation(PodUploader podUploader) {
        this.podUploader = podUploader;
    }

    public void abort() {
        podUploader.abort(this);
    }
}
