/*
 * A Runnable upload job that can also be asked to stop early.
 */
package com.telrevia.pod.client;

public interface UploadTask extends Runnable {
    public void abort();
}
