/*
 * Handle for a started upload whose only operation is cancelling it.
 */
package com.telrevia.pod.client;

public interface PodUpload {

    void abort();
}
