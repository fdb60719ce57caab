/*
 * Wraps either a pending job's FutureResponse or a finished value, and registers a Gson adapter
 * that writes whichever one is held directly, with no wrapper object around it. Each constructor
 * sets exactly one of the two fields and leaves the other null.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public class FutureOrResultResponse<T> {
    private final FutureResponse<T> future;
    private final T result;

    public FutureOrResultResponse(FutureResponse<T> future) {
        this.future = future;
        this.result = null;
    }
    
    public FutureOrResultResponse(T result) {
        this.future = null;
        this.result = result;
    }
    
    public static void registerJsonAdapter() {
        JSON.registerAdapter(FutureOrResultResponse.class, new JSON.Adapter<FutureOrResultResponse<?>>() {

            @Override
            public JsonElement serialize(FutureOrResultResponse src, Type typeOfSrc, JsonSerializationContext context) {
                // The future wins whenever it is non-null; an instance built from a null future
                // falls through to the result branch, where the result is also null.
                if (src.future != null) {
                    return context.serialize(src.future);
                } else {
                    return context.serialize(src.result);
                }
            }

            @Override
            public FutureOrResultResponse<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                throw new UnsupportedOperationException("Not implemented");
            }
        });
    }
}
