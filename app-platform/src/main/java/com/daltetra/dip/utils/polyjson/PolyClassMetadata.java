package com.daltetra.dip.utils.polyjson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Metadata of a {@link PolyJSON} hierarchy: the annotated class and its class / tag mappings */
public class PolyClassMetadata {
    /** Name of the JSON property holding the type tag */
    private static final String TYPE_PROPERTY = "type";

    private final Class<?> annotatedClass;
    /**
     * Both maps always hold the same pairs, so class and tag map one to one; LinkedHashMap keeps
     * declaration order for listSubClasses.
     */
    private final Map<Class<?>, String> classToType = new LinkedHashMap<>();
    private final Map<String, Class<?>> typeToClass = new LinkedHashMap<>();

    /** @param annotatedClass a class carrying {@link PolyJSON} */
    public PolyClassMetadata(Class<?> annotatedClass) {
        PolyJSON annotation = annotatedClass.getAnnotation(PolyJSON.class);
        if (annotation == null) {
            throw new IllegalArgumentException(annotatedClass.getName() + " is not annotated with @PolyJSON");
        }
        this.annotatedClass = annotatedClass;
        for (Mapping m : annotation.value()) {
            // A mapped class must be the annotated class or a subtype of it; otherwise
            // construction fails.
            if (!annotatedClass.isAssignableFrom(m.value())) {
                throw new IllegalArgumentException("PolyJSON mapping of " + annotatedClass.getName() + ": "
                        + m.value().getName() + " is not a subclass");
            }
            // Reusing either a tag or a class would make one lookup direction ambiguous, so both
            // are rejected.
            if (typeToClass.containsKey(m.type()) || classToType.containsKey(m.value())) {
                throw new IllegalArgumentException("PolyJSON mapping of " + annotatedClass.getName() + ": duplicate "
                        + m.type() + " / " + m.value().getName());
            }
            classToType.put(m.value(), m.type());
            typeToClass.put(m.type(), m.value());
        }
    }

    public Class<?> getAnnotatedClass() {
        return annotatedClass;
    }

    /** Name of the JSON property holding the type tag */
    public String getTypeProperty() {
        return TYPE_PROPERTY;
    }

    /** The type tag of exactly this class, or null if it is not mapped */
    public String getTypeFromClass(Class<?> clazz) {
        // A subclass of a mapped class that is not itself mapped yields null.
        return classToType.get(clazz);
    }

    /** The class mapped to a type tag, or null if the tag is unknown */
    public Class<?> getClassFromType(String type) {
        return typeToClass.get(type);
    }

    /** The mapped classes, in declaration order */
    public List<Class<?>> listSubClasses() {
        // A copy, so callers never hold a view of the internal map.
        return Collections.unmodifiableList(new ArrayList<>(classToType.keySet()));
    }
}
