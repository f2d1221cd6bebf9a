package com.dravivo.m2ee.api;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * Response view passed to processRequest for setting status, headers, cookies, content type and
 * encoding, and for writing the body through a writer or byte stream. The underlying servlet
 * response is also exposed.
 */
public interface IMxRuntimeResponse {
    /**
     * Status codes from 200 to 503 follow standard HTTP meanings, while 460, 551 and 560 fall
     * outside the standard set.
     */
    int OK = 200;
    int SEE_OTHER = 303;
    @SuppressWarnings("unused")
    int NOT_MODIFIED = 304;
    int BAD_REQUEST = 400;
    int UNAUTHORIZED = 401;
    @SuppressWarnings("unused")
    int NEED_PAYMENT = 402;
    int FORBIDDEN = 403;
    int NOT_FOUND = 404;
    @SuppressWarnings("unused")
    int METHOD_NOT_ALLOWED = 405;
    @SuppressWarnings("unused")
    int CONFLICT = 409;
    int TOO_MANY_REQUESTS = 429;
    int SESSION_KILLED = 460;
    int INTERNAL_SERVER_ERROR = 500;
    int SERVICE_UNAVAILABLE = 503;
    int XAS_ERROR_CODE = 560;
    int DATAVALIDATION_ERROR_CODE = 551;

    String getContentType();
    
    String getCharacterEncoding();

    void setContentType(String contentType);

    void setCharacterEncoding(String charEncoding);
    
    Writer getWriter() throws IOException;

    void sendError(String errorMessage);

    OutputStream getOutputStream() throws IOException;

    void setStatus(int status);

    void addHeader(String name, String value);

    void addCookie(String key, String value);

    void addCookie(String key, String value, String domain, String path, int maxAge, boolean httpOnly);

    /**
     * In this overload the third string is sameSite and the fourth is domain, but in the
     * path-taking overloads the third string is domain. Because all of these are Strings, the
     * compiler cannot catch swapped arguments.
     */
    void addCookie(String key, String value, String sameSite, String domain, int maxAge, boolean secure, boolean httpOnly);

    void addCookie(String key, String value, String domain, String path, int maxAge);

    void addCookie(String key, String value, boolean httpOnly);

    void addCookie(String key, String value, boolean secure, boolean httpOnly);

    HttpServletResponse getHttpServletResponse();
}
