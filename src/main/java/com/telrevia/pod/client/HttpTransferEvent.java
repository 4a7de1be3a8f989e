/*
 * Carries the outcome of a transfer to listeners: a message, a status code and an upload handle.
 * Status starts as INITIALIZED, and the codes are distinct powers of two. The uploader shown sets
 * only the message and the status, using COMPLETE, STOPPED or ERROR, and never sets the handle.
 */
package com.telrevia.pod.client;

public class HttpTransferEvent {

    private String msg;

    private int status = INITIALIZED;

    // TODO - consider change this to an enum
    public static int INITIALIZED = 1;
    public static int IN_PROGRESS = 2;
    public static int COMPLETE = 4;
    public static int STOPPED = 8;
    public static int SUSPENDED = 16;
    public static int ERROR = 32;

    private PodUpload podUpload;

    public HttpTransferEvent() {
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public String getMessage() {
        return msg;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setPodUpload(PodUpload podUpload) {
        this.podUpload = podUpload;
    }

    public PodUpload getPodUpload() {
        return podUpload;
    }
}
