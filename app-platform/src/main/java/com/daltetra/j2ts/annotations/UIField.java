package com.daltetra.j2ts.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Extra field emitted in the generated TypeScript type; only used inside UIModel.extraFields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface UIField {
    // Property name of the extra field in the generated type; value gives its TypeScript type.
    String name();

    /** TypeScript type text of the field. */
    String value();

    /** Java types whose TypeScript translations the value refers to and must be imported. */
    Class<?>[] manualImports() default {};
}
