/*
 * Stops an empty body from reaching a required request-body parameter. Instead it throws a
 * MalformedRequestException that names the expected type.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.DKUControllerBase;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * Rejects empty bodies for required request body parameters
 */
@ControllerAdvice
public class EmptyRequiredRequestBodyAdvice extends RequestBodyAdviceAdapter {

  /**
   * Applies only where RequestBody has required=true and the parameter is not optional (for
   * example, not Optional<Foo>). Other parameters keep Spring's normal empty-body handling.
   */
  public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
    return isRequestBodyRequired(methodParameter);
  }

  private boolean isRequestBodyRequired(MethodParameter methodParameter) {
    RequestBody requestBody = methodParameter.getParameterAnnotation(RequestBody.class);
    return requestBody != null && requestBody.required() && !methodParameter.isOptional();
  }

  @Override
  public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
    // For a target of List<String>, the message reads "Required request body is missing:
    // java.util.List<java.lang.String>".
    String cause = String.format("Required request body is missing: %s", targetType.getTypeName());
    throw new DKUControllerBase.MalformedRequestException(cause);
  }
}
