package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.core.convert.converter.GenericConverter;

/** Converter string => json
 *
 * For @RequestParam annotated arguments in controller methods
 *
 */
public class RequestParamJsonConverter implements ConditionalGenericConverter {

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        // Only String sources qualify, and the target type is resolved with its generics, so a
        // parameter typed as a generic collection is checked in full and not just by its raw
        // class.
        return sourceType.getType().equals(String.class)
                && DkuJsonForSpring.isJsonifiable(resolveType(targetType));
    }

    @Override
    public Set<GenericConverter.ConvertiblePair> getConvertibleTypes() {
        // WARNING: we want to convert any type here and not a specific pair (String, Map) for instance,
        // hence we get 'getConvertibleTypes' returning null, and resolve the target type in the convert method.
        return null;
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        // The full generic type is passed to Gson so element types such as List<Foo> are built as
        // Foo, not as generic maps.
        Type type = resolveType(targetType);
        TypeToken<?> gsonType = TypeToken.get(type);
        try {
            return JSON.parse((String)source, gsonType);
        } catch (Exception e) {
            String cause = String.format("Could not parse a %s from request parameter", type.getTypeName());
            throw new DKUControllerBase.MalformedRequestException(cause, e);
        }
    }

    /** Full target type, including its generic parameters */
    private Type resolveType(TypeDescriptor typeDescriptor) {
        return typeDescriptor.getResolvableType().getType();
    }
}
