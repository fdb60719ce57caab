package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the generated TypeScript type of a class (and its subclasses) or of a field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface UIType {
    /** TypeScript type text to use. */
    String value();

    /** Java types whose TypeScript translations the value refers to and must be imported. */
    Class<?>[] manualImports() default {};
}
