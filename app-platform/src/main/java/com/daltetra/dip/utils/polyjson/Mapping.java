package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** One class / type tag pair of a {@link PolyJSON} hierarchy */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Mapping {
    Class<?> value();

    // Tag written to the JSON; unique within one hierarchy, as is value.
    String type();
}
