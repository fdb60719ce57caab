/*
 * Configures the audit record that AuditedCallAspect emits for a method, as key and template pairs
 * plus an optional transformer class.
 */
package com.daltetra.dip.server.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configure audit information.
 * Example: 
 *  {"event", "jobpurge", "detail", "${mode}"}
 * */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditedCall { 
	/**
	 * The length must be even, because the aspect reads value[i + 1] for each even i; templates
	 * may hold ${paramName} placeholders.
	 */
	String[] value();
	Class<? extends AuditTransformer> transformer() default AuditTransformer.NoopTransformer.class;
}
