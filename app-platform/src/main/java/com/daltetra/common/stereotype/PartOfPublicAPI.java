package com.daltetra.common.stereotype;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)

/** Tag for all types covered by our public API specification
 * and thus for which breaking changes should be avoided.
 */
public @interface PartOfPublicAPI {}
