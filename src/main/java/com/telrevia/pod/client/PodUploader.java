/*
 * Declares the client API: log in, then upload either a movie with a frame capture or a single
 * image, each with optional voevent files and a listener for transfer events. An upload can then
 * be cancelled through the PodUpload handle it returned.
 */
package com.telrevia.pod.client;

import java.io.File;
import java.io.IOException;

import javax.security.auth.login.FailedLoginException;
import javax.security.sasl.AuthenticationException;

public interface PodUploader {

    public void login(String username, String password) throws FailedLoginException;

    public PodUpload uploadMovie(String title, String description, String thumbnailCaption, File movie, File frameCapture, File voeventFiles[], HttpTransferEventListener listener) throws AuthenticationException, IOException ;

    public PodUpload uploadImage(String title, String description, String thumbnailCaption, File image, File voeventFiles[], HttpTransferEventListener listener) throws AuthenticationException, IOException ;

    public void abort(PodUpload upload);
}
