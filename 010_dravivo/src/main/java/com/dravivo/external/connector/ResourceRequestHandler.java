/*
 * Serves static files over HTTP. processRequest maps the request path to a file under one of two
 * configured roots via getFile and opens it with getStream. It then either answers 304 based on
 * the If-Modified-Since header or writes the bytes with Expires and Last-Modified headers. Paths
 * beginning with mxclientsystem resolve under the client-system root and all others under the
 * public webroot, and getFile rejects any canonical path outside its root. The Expires value
 * depends on shouldBeCached, which needs a cacheable path plus an all-digit query string.
 */
package com.dravivo.external.connector;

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
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ResourceRequestHandler extends RequestHandler {

	private final Configuration configuration;
	private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
	private static final String LAST_MODIFIED = "Last-Modified";

	/**
	 * Matches .css and .js files anywhere, or anything under forms/, img/ or pages/; the path must
	 * begin with a slash.
	 */
	private static final Pattern CACHEABLE_RESOURCE_PATTERN = Pattern
			.compile("^/(.*\\.(css|js)|forms/.*|img/.*|pages/.*)$");
	/**
	 * A query made only of digits, e.g. '1234', marks a versioned URL that shouldBeCached accepts.
	 */
	public static final Pattern CACHEBUST_PATTERN = Pattern.compile("^[0-9]+$");

	public ResourceRequestHandler(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * A missing file surfaces as DravivoException from getStream and becomes a 404. A path outside
	 * the webroot throws SecurityException from getFile, which propagates.
	 */
	@Override
	protected void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String resourcePath)
			throws Exception {
		File f = this.getFile(resourcePath);
		try (InputStream is = getStream(resourcePath)) {
			try (OutputStream output = response.getOutputStream()) {
				response.setContentType(getContentType(request, f.getName()));
				// The content type is set before the freshness check, so a 304 carries it too; an
				// unparseable If-Modified-Since header throws ParseException, which is not caught
				// here.
				if (!isModified(request, f.lastModified())) {
					response.setStatus(304);
					return;
				}
				// The cached branch passes 1 and the uncached branch -1 to getExpiresTimeStamp,
				// e.g. '/app.js?42' gets 1 and '/app.js' gets -1.
				response.addHeader("Expires", timestampToDateString(getExpiresTimeStamp(shouldBeCached(request) ? 1 : -1)));
				response.addHeader(LAST_MODIFIED, timestampToDateString(f.lastModified()));
				IOUtils.copy(is, output);
			}
		} catch (DravivoException e) {
			response.setStatus(404);
			logger.error("404 - file not found for file: " + resourcePath);
		}
	}

	private String timestampToDateString(long timestamp) {
		return formatDate(new Date(timestamp));
	}

	private String getContentType(IMxRuntimeRequest request, String fileName) {
		String contentType = request.getContext().getMimeType(fileName);
		if (contentType == null) {
			contentType = "application/octet-stream";
			logger.debug("Could not get MIME type of " + fileName + ", using '" + contentType + "'");
		}
		return contentType;
	}

	/**
	 * Determines whether the resource returned by this RequestHandler should be
	 * regarded as new, based on the If-Modified-Since header (ifModifiedSince) of
	 * the request, and the last-modified time of this resource (timestamp).
	 * Both are compared at second precision.
	 */
	private boolean isModified(IMxRuntimeRequest request, long timestamp) throws ParseException {
		String ifModifiedSince = request.getHeader(IF_MODIFIED_SINCE);
		if (StringUtils.isEmpty(ifModifiedSince))
			return true;
		Date ifModifiedDate = parseDate(ifModifiedSince);
		// Milliseconds are cut to whole seconds, since HTTP dates carry no fraction: a file at
		// 1000500 ms against a header of 1000000 ms gives 1000 > 1000, which is false, so the
		// response is 304.
		return (timestamp / 1000) > (ifModifiedDate.getTime() / 1000);
	}

	private boolean shouldBeCached(IMxRuntimeRequest request) {
		if (CACHEABLE_RESOURCE_PATTERN.matcher(request.getResourcePath()).matches()) {
			String query = request.getHttpServletRequest().getQueryString();
			if (query != null && CACHEBUST_PATTERN.matcher(query).matches())
				return true;
		}
		return false;
	}

	private File getFile(String resourcePath) {
		File webroot;
		// The prefix is stripped, so 'mxclientsystem/x.js' becomes '/x.js' under the client-system
		// root.
		if (resourcePath.startsWith("mxclientsystem")) {
			webroot = configuration.getMxClientSystemPath();
			resourcePath = resourcePath.substring("mxclientsystem".length());
		} else {
			webroot = configuration.getPublicWebrootPath();
		}
		File result = new File(webroot, resourcePath);
		// A directory request resolves to its index.html.
		if (result.isDirectory())
			result = new File(result, "index.html");
		try {
			// Canonical paths resolve '..' segments and symbolic links, so 'img/../../secret'
			// fails. Path.startsWith compares whole name elements, so a sibling such as
			// '/webroot2' does not pass for '/webroot'.
			if (!result.getCanonicalFile().toPath().startsWith(webroot.getCanonicalFile().toPath()))
				throw new SecurityException("File requested outside of webroot: '" + resourcePath
						+ "' would translate to '" + result.getCanonicalPath() + "'.");
			return result;
		} catch (IOException e) {
			throw new DravivoRuntimeException("Failed to canonicalize path '" + result.getAbsolutePath() + "'", e);
		}
	}

	public InputStream getStream(String path) throws Exception {
		InputStream is = null;
		// A null path is rejected as MalformedURLException before getFile is reached.
		if (path == null) {
			throw new MalformedURLException("Invalid path: " + path);
		}

		try {
			File f = this.getFile(path);

			// processRequest turns this exception into a 404 response.
			if (!f.exists()) {
				throw new DravivoException("404 not found");
			}

			is = Files.newInputStream(f.toPath());
		} catch (IOException e) {
			logger.error(e);
			throw e;
		}
		return is;
	}
}
