package com.daltetra.dip.server.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Place me on calls that you know should be audited, and did not have the courage to do it. 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditTodoButIDidNotHaveTheCourage { 
	/**
	 * Free-text note kept with the marker; empty when not given.
	 */
	String value() default "";
}
