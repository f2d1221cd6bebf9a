package com.dravivo.m2ee.api;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Request view passed to processRequest, giving parameters, cookies, headers, the body or uploaded
 * file stream, paths and remote address. It also exposes the container and the underlying servlet
 * request.
 */
public interface IMxRuntimeRequest {

    String getRequestString();

    String getParameter(String name);

    String getCookie(String name);

    String getCookie(String key, boolean isEncryptionEnabled);

    boolean isFileUpload();

    String getRemoteAddr();

    InputStream getInputStream() throws IOException;

    InputStream getFileItemStream() throws IOException;

    String getFileItemName();

    String getResourcePath();

    String getRootUrl();

    String getHeader(String paramString);

    IAppContainer getContext();

    HttpServletRequest getHttpServletRequest();

    byte[] createFingerprint();
}
