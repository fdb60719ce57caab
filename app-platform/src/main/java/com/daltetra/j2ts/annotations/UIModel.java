package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class, enum or interface to be translated to TypeScript by the j3ts generator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UIModel {
    /** When false, the type is generated but not exported from the index. */
    boolean index() default true;

    /** Synthetic fields added to the generated type. */
    UIField[] extraFields() default {};
}
