/*
 * Converts HTTP request bodies into objects of any type that DkuJsonForSpring accepts, and writes
 * such objects back as JSON, using the shared JSON helper with Gson type tokens. Both read entry
 * points (read, and readInternal for plain classes) end in parseRequestBody. That method turns a
 * parse error or a null result into a MalformedRequestException. Writing streams the object
 * straight into the response body. An IllegalArgumentException raised while serializing is first
 * published as a reflected event through the IReflectedEventsService bean and then rethrown.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractGenericHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/** Converter arbitrary types => json
 *
 * Handles bidirectional json conversion for @RequestBody and @ResponseBody
 * annotated things
 *
 */
public class RequestResponseBodyJsonConverter extends AbstractGenericHttpMessageConverter<Object> {
    /**
     * UTF-8 is the default charset, and only JSON and octet-stream are supported, so
     * canRead(mediaType) turns down bodies that declare any other content type.
     */
    public RequestResponseBodyJsonConverter() {
        setDefaultCharset(StandardCharsets.UTF_8);
        setSupportedMediaTypes(Arrays.asList(
                MediaType.APPLICATION_JSON,
                MediaType.APPLICATION_OCTET_STREAM));
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return DkuJsonForSpring.isJsonifiable(clazz);
    }

    @Override
    public boolean canRead(Type type, Class<?> contextClass, MediaType mediaType) {
        // The full generic Type, not just the raw class, goes to isJsonifiable, and the media type
        // must also be one of the two supported ones.
        return DkuJsonForSpring.isJsonifiable(type) && canRead(mediaType);
    }

    @Override
    public Object read(Type type, Class<?> contextClass, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        // The try-with-resources closes the body stream once parsing ends, whether it returned or
        // threw.
        try(InputStream inputStream = inputMessage.getBody()) {
            return parseRequestBody(inputStream, type);
        }
    }

    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        // Raw-class reads are routed through the generic read with no context class, so both entry
        // points share the same parsing and error handling.
        return read(clazz, null, inputMessage);
    }

    @Override
    protected void writeInternal(Object object, Type type, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        OutputStream outputStream = outputMessage.getBody();
        try {
            // The object is serialized directly into the response stream, which this method does
            // not close.
            JSON.json(object, outputStream);
        } catch (IllegalArgumentException e) {
            IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent(e.getMessage(), e);
            SpringUtils.getBean(IReflectedEventsService.class).publish(event);
            // Rethrowing after the event is published means the response still fails.
            throw e;
        }
    }

    private Object parseRequestBody(InputStream inputStream, Type type) {
        // The token is built from the full Type, so generic parameters such as list element types
        // are kept during parsing.
        TypeToken<?> gsonType = TypeToken.get(type);
        Object object;
        try {
            object = JSON.parse(inputStream, gsonType);
        } catch (Exception e) {
            String cause = String.format("Could not parse a %s from request body", type.getTypeName());
            throw new DKUControllerBase.MalformedRequestException(cause, e);
        }
        // A body that parses to null is rejected here, so a controller never gets a null
        // @RequestBody from this converter.
        if (object == null) {
            String cause = String.format("Could not parse a %s from request body", type.getTypeName());
            throw new DKUControllerBase.MalformedRequestException(cause);
        }
        return object;
    }
}
