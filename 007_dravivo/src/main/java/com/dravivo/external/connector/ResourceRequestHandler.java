/*
 * Serves static files from the public web root, or from the client system directory for paths that
 * start with "mxclientsystem". It answers conditional requests with 304 and otherwise streams the
 * file with Expires and Last-Modified headers. getFile resolves and canonicalizes the path and
 * refuses anything outside its root. getStream opens the file and throws DravivoException for a
 * missing file, which processRequest turns into a 404.
 */
package com.dravivo.external.connector;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.conf.Configuration;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ResourceRequestHandler extends RequestHandler {
  private final Configuration configuration;

  private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
  private static final String LAST_MODIFIED = "Last-Modified";
  /**
   * Matched against the full resource path, including its leading slash. Any .css or .js file
   * matches, as does anything under forms/, img/ or pages/. For example "/img/a.png" matches and
   * "/index.html" does not.
   */
  private static final Pattern CACHEABLE_RESOURCE_PATTERN = Pattern.compile("^/(.*\\.(css|js)|forms/.*|img/.*|pages/.*)$");
  /**
   * The whole query string must be digits, as in "?123" but not "?v=123".
   */
  private static final Pattern CACHEBUST_PATTERN = Pattern.compile("^[0-9]+$");

  public ResourceRequestHandler(LocalComponent component, Configuration config) {
    super(component);
    this.configuration = config;
  }

  @Override
  protected void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String pathRemainder)
    throws Exception {

    // A path that escapes the web root throws SecurityException here. That exception is not a
    // DravivoException, so it leaves this method instead of becoming a 404.
    File file = getFile(pathRemainder);

    try (InputStream is = getStream(pathRemainder)) {
      try(OutputStream os = response.getOutputStream()) {
        // The content type is set before the freshness check, so a 304 response carries it too.
        response.setContentType(getContentType(request, file.getName()));

        if (!isModified(request, file.lastModified())) {
          response
                  .setStatus(304);
          return;
        }

        // getExpiresTimeStamp gets 1 for cacheable, cache-busted resources and -1 for everything
        // else.
        response.addHeader("Expires", timestampToDateString(getExpiresTimeStamp(shouldBeCached(request) ? 1 : -1)));
        response.addHeader(LAST_MODIFIED, timestampToDateString(file.lastModified()));

        IOUtils.copy(is, os);
      }
    } catch (DravivoException err) {
      response.setStatus(404);
      logger.error("404 - file not found for file: " + pathRemainder);
    }
  }

  private String timestampToDateString(long lastModified) {
    Date date = new Date(lastModified);
    return formatDate(date);
  }

  private String getContentType(IMxRuntimeRequest request, String name) {
    String mimeType = request.getContext().getMimeType(name);
    if (mimeType == null) {
      mimeType = "application/octet-stream";
      logger.debug("Could not get MIME type of " + name + ", using '" + mimeType + "'");
    }
    return mimeType;
  }

  private boolean isModified(IMxRuntimeRequest request, long lastModified) throws ParseException {
    String lastChosenTimestamp = request.getHeader(IF_MODIFIED_SINCE);
    // A missing, empty or unparseable header counts as modified, so the full file is sent.
    if (StringUtils.isEmpty(lastChosenTimestamp)) {
      return true;
    }
    Date lastModifiedDate;
    try {
      lastModifiedDate = parseDate(lastChosenTimestamp);
    } catch (ParseException | DateTimeParseException e) {
      return true;
    }
    // Both sides are truncated to whole seconds. For example, a file modified at 1000500 ms
    // against a header of 1000000 ms gives 1000 against 1000, so the result is not modified.
    return lastModified / 1000 > lastModifiedDate.getTime() / 1000;
  }

  private boolean shouldBeCached(IMxRuntimeRequest request) {
    if (CACHEABLE_RESOURCE_PATTERN.matcher(request.getResourcePath()).matches()) {
      String queryString = request.getHttpServletRequest().getQueryString();
      if (queryString != null && CACHEBUST_PATTERN.matcher(queryString).matches()) {
        return true;
      }
    }
    return false;
  }

  private File getFile(String filename) {
    File webRoot;
    // The prefix is removed before resolving, so "mxclientsystem/app.js" becomes "/app.js" under
    // the client system path. Any name that merely starts with the prefix is treated the same way.
    if (filename.startsWith("mxclientsystem")) {
        webRoot = configuration.getMxClientSystemPath();
        filename = filename.substring("mxclientsystem".length());
    } else {
        webRoot = configuration.getPublicWebrootPath();
    }
    File f = new File(webRoot, filename);
    // A directory request is served as its index.html.
    if (f.isDirectory()) {
      f = new File(f, "index.html");
    }
    try {
      // Canonical paths resolve ".." segments and symbolic links, so the containment check below
      // compares real locations.
      String requestedFileAsString = f.getCanonicalPath();
      String fileRootAsString = webRoot.getCanonicalPath();
      // compare whole path components so that sibling directories sharing a name prefix are rejected
      if (!Paths.get(requestedFileAsString).startsWith(Paths.get(fileRootAsString))) {
        throw new SecurityException("File requested outside of webroot: '" + filename + "' would translate to '" + requestedFileAsString + "'.");
      }
      return f;
    } catch (IOException e) {
      // Canonicalization failures become unchecked, which makes them skip the 404 handling in
      // processRequest.
      throw new DravivoRuntimeException("Failed to canonicalize path '" + f.getAbsolutePath() + "'", e);
    }
  }

  public InputStream getStream(String path) throws Exception {
    if (path == null) {
      throw new MalformedURLException("Invalid path: " + path);
    }
    try {
      File f = getFile(path);
      // The DravivoException thrown here is what processRequest turns into a 404.
      if (!f.exists()) {
        throw new DravivoException("404 not found");
      }
      // The caller owns and must close the stream; processRequest does this with
      // try-with-resources.
      return Files.newInputStream(f.toPath());
    } catch (IOException e) {
      // I/O failures are logged here and then rethrown unchanged.
      logger.error(e);
      throw e;
    }
  }
}
