/*
 * Adds ETag support to handler methods marked ETaggedResponseBody. Just before the body is
 * written, it computes a tag for it and sets the ETag header. When the client's If-None-Match
 * matches that tag, it answers 304 with no body, so an unchanged result is not sent again.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.codec.binary.Hex;

import org.springframework.core.MethodParameter;
import org.springframework.core.io.AbstractResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class EtaggedResponseAdvice implements ResponseBodyAdvice<Object> {

  @Override
  public boolean supports(MethodParameter returnType, Class converterType) {
    return returnType.hasMethodAnnotation(ETaggedResponseBody.class);
  }

  @Override
  public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
    String newETag = computeETag(body, response);
    String previousETag = request.getHeaders().getFirst("If-None-Match");

    // The ETag header is set even on a 304 response, so the client keeps a current validator.
    response.getHeaders().setETag(newETag);
    if (areETagsEqual(previousETag, newETag)) {
      response.setStatusCode(HttpStatus.NOT_MODIFIED);
      return null;
    }
    return body;
  }

  /**
   * Only the first If-None-Match value is compared, as one whole string, so a list such as "a",
   * "b" never matches.
   */
  private static boolean areETagsEqual(String previousETag, String newETag) {
    // A weak prefix on If-None-Match is skipped, e.g. a weak tag W/"abc" compared as "abc".
    return previousETag != null
        && (previousETag.startsWith("W/") ? previousETag.substring(2) : previousETag).equals(newETag);
  }

  /**
   * For a resource, the tag combines the Content-Length and X-Last-Modified headers; when both are
   * missing it becomes "-1-null". Any other body is tagged with the hex-encoded JSON.sha256
   * digest, so equal bodies get equal tags.
   */
  private static String computeETag(Object body, ServerHttpResponse response) {
    if (body instanceof AbstractResource) {
      long contentLength = response.getHeaders().getContentLength();
      String lastModified = response.getHeaders().getFirst("X-Last-Modified"); // Custom header
      return String.format("\"%d-%s\"", contentLength, lastModified);
    } else {
      return String.format("\"%s\"", Hex.encodeHexString(JSON.sha256(body)));
    }
  }
}
