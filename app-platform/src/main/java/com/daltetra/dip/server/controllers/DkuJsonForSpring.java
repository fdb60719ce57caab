/*
 * Decides whether a value of a type should be serialized as JSON. A plain class qualifies unless
 * it is an upload, a servlet request or response, a Spring resource, or a simple value type such
 * as String, a number or an enum. A parameterized type is judged by its raw type, so List<Foo>
 * qualifies; every other Type kind is rejected.
 */
package com.daltetra.dip.server.controllers;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.springframework.beans.BeanUtils;
import org.springframework.core.io.AbstractResource;
import org.springframework.web.multipart.MultipartFile;

public class DkuJsonForSpring {
  public static boolean isJsonifiable(Type type) {
    if (type instanceof Class) {
      Class<?> clazz = (Class<?>) type;
      return !(MultipartFile.class.isAssignableFrom(clazz)
        || ServletRequest.class.isAssignableFrom(clazz)
        || ServletResponse.class.isAssignableFrom(clazz)
        || AbstractResource.class.isAssignableFrom(clazz)
        || BeanUtils.isSimpleValueType(clazz)
      );
    }
    if (type instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType) type;
      return isJsonifiable(parameterizedType.getRawType());
    }
    return false;
  }
}
