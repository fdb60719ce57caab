package com.daltetra.dip.utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonWriter;

public class StreamUtils {
    /**
     * Writes the elements of the flux as a UTF-8 JSON array, flushing after each element so the
     * client receives them as they come. Blocks until the flux completes; an error of the flux is
     * rethrown (after the elements already written). The stream is flushed, not closed.
     */
    public static <T> void streamJSONArray(OutputStream os, Flux<T> flux) throws IOException {
        Gson gson = JSON.gson();
        JsonWriter writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)));
        try {
            writer.beginArray();
            // A batch size of 1 requests one element at a time, so the flux is not read far ahead
            // of what has been written.
            for (T item : flux.toIterable(1)) {
                // The runtime class is used so that fields of subclasses are written, not only
                // those declared by T.
                gson.toJson(item, item.getClass(), writer);
                writer.flush();
            }
            writer.endArray();
            writer.flush();
        } catch (JsonIOException e) {
            // Gson wraps write failures in JsonIOException. Unwrapping it gives callers the
            // declared IOException when writing to the stream fails.
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw e;
        }
    }
}
