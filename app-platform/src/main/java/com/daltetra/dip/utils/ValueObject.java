package com.daltetra.dip.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Base class giving value semantics to its subclasses: equals, hashCode and toString are computed
 * from all non-static, non-transient fields (including inherited ones). Two objects are equal
 * only if they have the same class.
 */
public abstract class ValueObject {
    /**
     * Fields are collected from the runtime class up to, but not including, ValueObject, and are
     * looked up again on every call. Synthetic fields, such as the reference to an enclosing
     * instance, are left out.
     */
    private List<Field> valueFields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getClass(); c != null && c != ValueObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + f, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        for (Field f : valueFields()) {
            // deepEquals compares array fields by content and treats two nulls as equal.
            if (!Objects.deepEquals(get(f, this), get(f, o))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        List<Field> fields = valueFields();
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) values[i] = get(fields.get(i), this);
        // deepHashCode agrees with deepEquals, so equal objects get the same hash, array fields
        // included.
        return Arrays.deepHashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("{");
        List<Field> fields = valueFields();
        for (int i = 0; i < fields.size(); i++) {
            // Wrapped so that arrays of any kind print their content
            String v = Arrays.deepToString(new Object[] { get(fields.get(i), this) });
            if (i > 0) sb.append(", ");
            // Strips the brackets of the wrapping array. An int[] field {1, 2} renders as "[[1,
            // 2]]" and is appended as "[1, 2]"; a null field is appended as "null".
            sb.append(fields.get(i).getName()).append("=").append(v, 1, v.length() - 1);
        }
        return sb.append("}").toString();
    }
}
