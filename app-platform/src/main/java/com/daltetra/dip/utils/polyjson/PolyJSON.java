package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a polymorphic JSON hierarchy rooted at the annotated class: each serialized instance
 * carries a type tag (JSON property "type") naming its concrete class,
 * and reading the annotated class (or a subclass) builds the class mapped to the tag.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PolyJSON {
    /** Concrete subclasses and their type tags */
    Mapping[] value();

    /** Type tag assumed when the JSON has none ("" for none) */
    String defaultType() default "";
}
