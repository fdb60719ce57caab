/*
 * Chart error carrying the fixed code FILTERED_OUT together with a title and message.
 */
package com.daltetra.dip;

public class PivotAllFilteredOutException extends ApplicativeException {
    private static final long serialVersionUID = 1L;
    public static String code = "FILTERED_OUT";
    public static String title = "Unable to build chart";
    public static String message = "all rows have been filtered out.";

    public PivotAllFilteredOutException() {
	// The static fields are public and not final, so the values are read each time an exception is
	// built.
	super(code, title, message, null);
    }
}
