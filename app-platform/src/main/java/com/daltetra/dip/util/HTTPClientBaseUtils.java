/*
 * Static helpers for HTTP client requests and servlet responses: a builder for form-encoded POSTs,
 * file-name selection for downloaded responses, Authorization header decoding, and streaming a
 * file back as a zip download.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.security.auth.APIAuthUtilsBase;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.ContentDisposition;

public class HTTPClientBaseUtils {

	protected HTTPClientBaseUtils(){}
	
	/**
	 * Collects name/value pairs for a POST created by newFormEncodedPost. get encodes every pair
	 * added so far, in order and with duplicates kept, as a UTF-8 form body, and can be called
	 * again after more with calls.
	 */
	public static class FormEncodedPostHelper {
		HttpPost post;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		
		public FormEncodedPostHelper with(String name, String value) {
			pairs.add(new BasicNameValuePair(name, value));
			return this;
		}
		
		public HttpPost get() {
			try {
				post.setEntity(new UrlEncodedFormEntity(pairs, "utf8"));
			} catch (UnsupportedEncodingException e) {
				throw new Error("The impossible happened", e);
			}
			return post;
		}
	}

	public static FormEncodedPostHelper newFormEncodedPost(String uri) {
		FormEncodedPostHelper ret = new FormEncodedPostHelper();
		ret.post = new HttpPost(uri);
		return ret;
	}
	
	/**
	 * Obtains a file name from an URL and the corresponding response
	 * A file name from the Content-Disposition header always takes priority
	 * Then, if "preferLastChunk" is set, the filename is prioritely obtained from the last chunk of the URL
	 * Otherwise, the filename is prioritely obtained from the Content-Type
	 * If every techniques fails, then return the default name "out.dat"
	 */
	public static String getFileName(String url, HttpResponse resp, boolean preferLastChunk) {
		Header header = resp.getLastHeader("Content-Disposition");
		if (header != null) {
			ContentDisposition cd = ContentDisposition.parse(header.getValue());
			// getName keeps only the last path component, so a header filename like
			// '../x/report.csv' yields 'report.csv'; a blank result falls through to the next
			// rule.
			String attachmentName = FilenameUtils.getName(cd.getFilename());
			if (!StringUtils.isBlank(attachmentName)) {
				return attachmentName;
			}
		}
		Header ctHeader = resp.getLastHeader("Content-Type");
		if (ctHeader != null && !preferLastChunk) {
			String ctHeaderValue = ctHeader.getValue();
			String name = makeFileNameFromContentType(ctHeaderValue);
			if (name != null) {
				return name;
			}
		}
		
		// String.split drops trailing empty strings, so 'a/b/' gives the last chunk 'b', and a URL
		// without '/' has one chunk and is skipped. The '.' test runs before the query is
		// stripped, so 'a/export?f=.csv' qualifies and becomes 'export'.
		String[] chunks = url.split("/");
		if (chunks.length > 1) {
			String lastChunk = chunks[chunks.length - 1];
			// If preferLastChunk is set, take the last chunk as file name even without an extension
			if (preferLastChunk || lastChunk.contains(".")) {
				return makeFileNameFromChunk(lastChunk);
			}
		}
		
		if (ctHeader != null && preferLastChunk) {
            String ctHeaderValue = ctHeader.getValue();
            String name = makeFileNameFromContentType(ctHeaderValue);
            if (name != null) {
            	return name;
            }
		}
		
		return "out.dat";
	}
	
	// known archive content types mapped to a default file name
	private static String makeFileNameFromContentType(String contentType) {
	    if ("application/x-zip-compressed".equalsIgnoreCase(contentType)) {
	    	return "out.zip";
	    } else if ("application/zip".equalsIgnoreCase(contentType)) {
	    	return "out.zip";
	    } else if ("application/x-gzip".equalsIgnoreCase(contentType)) {
	    	return "out.gz";
	    }
	    return null;
	}

	public static String makeFileNameFromChunk(String chunk) {
    	// Cuts everything from the first '?', then replaces each character other than letters,
    	// digits, '-', '_' and '.' with '_': 'my file(1).txt?v=2' becomes 'my_file_1_.txt'.
    	return chunk.replaceAll("\\?.*$", "").replaceAll("[^A-Za-z0-9\\-_\\.]", "_");
	}
	
	public static APIAuthUtilsBase.BasicCredential decodeAuth(HttpServletRequest req) {
        String authorizationHeader = req.getHeader("Authorization");
        // The 'Basic ' prefix test is case-sensitive; any other scheme or a missing header yields
        // null without decoding.
        if (authorizationHeader != null && authorizationHeader.startsWith("Basic ")) {
            return APIAuthUtils.decodeBasicAuthentication(req);
        }
        return null;
	}

	public static String decodeBearerAuth(HttpServletRequest req) {
        String authorizationHeader = req.getHeader("Authorization");
        if (authorizationHeader != null && authorizationHeader.startsWith("Bearer ")) {
            // 'Bearer abc ' yields 'abc'; the prefix match is case-sensitive.
            return authorizationHeader.substring("Bearer ".length()).trim();
        }
        return null;
	}

	public static void sendArchiveDownload(File f, HttpServletResponse resp) throws IOException {
        // Status and headers are set before the body is written because they cannot change once
        // output is committed. The content type is application/zip whatever the file holds, and
        // only the file stream is closed here.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/zip");
        resp.setHeader("Content-Disposition", "attachement;filename=\"" + f.getName() + "\"");
        resp.setHeader("Content-Length", "" + f.length());
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            IOUtils.copy(bis, resp.getOutputStream());
        }
	}
}
