package com.telrevia.pod.client;

/**
 * Receives the status reports of an upload. Called on the upload thread.
 */
public interface HttpTransferEventListener {

    void dataTransferAcknowledged(HttpTransferEvent evt);
}
