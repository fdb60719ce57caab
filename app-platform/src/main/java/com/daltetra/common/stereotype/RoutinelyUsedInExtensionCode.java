package com.daltetra.common.stereotype;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CLASS retention keeps the tag in class files, but reflection cannot read it at runtime.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)

/** Tag for all types that extension code (plugins, custom code) routinely uses,
 * so changes to them should be made with care.
 */
public @interface RoutinelyUsedInExtensionCode {}
