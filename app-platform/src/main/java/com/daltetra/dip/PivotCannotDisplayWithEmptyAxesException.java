/*
 * Chart error with code CANNOT_DISPLAY_WITH_EMPTY_AXES. The constructor reads the public,
 * non-final static fields each time.
 */
package com.daltetra.dip;

public class PivotCannotDisplayWithEmptyAxesException extends ApplicativeException {
    private static final long serialVersionUID = 1L;
    public static String code = "CANNOT_DISPLAY_WITH_EMPTY_AXES";
    public static String title = "Unable to build chart";
    public static String message = "Data points cannot be displayed with current chart and filters configuration.";

    public PivotCannotDisplayWithEmptyAxesException() {
	super(code, title, message, null);
    }
}
