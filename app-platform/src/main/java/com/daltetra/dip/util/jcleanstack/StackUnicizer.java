/*
 * Normalizes stack trace frames in place so that traces differing only in generated class names
 * compare equal. For each element, the function string is checked against four markers in order,
 * and only the first match is rewritten with its regex.
 */
package com.daltetra.dip.util.jcleanstack;

import com.daltetra.dip.exceptions.StackTraceElt;

import java.util.List;
import java.util.regex.Pattern;

/** 
 * Remove some variation noise from stack traces
 * e.g. the hex suffix of CGLib enhanced classes 
 */
public class StackUnicizer {
	
    /**
     * Matches "$$" followed by lowercase hex digits only, so a marker such as
     * "$$FastClassBySpringCGLIB" (uppercase letter after "$$") is kept and only the hex suffix
     * goes.
     */
    static Pattern cglibPattern = Pattern.compile("\\$\\$[0-9a-f]+");
    static Pattern generatedAccessorPattern = Pattern.compile("GeneratedMethodAccessor[0-9]+");
    static Pattern proxyPattern = Pattern.compile("\\$Proxy[0-9]+");
    
    public static void unicizeStackTrace(List<StackTraceElt> elts) {
    	for (StackTraceElt elt : elts) {
    		if (elt.function.contains("$$FastClassBySpringCGLIB$$")) {
    			// For example, "Foo$$FastClassBySpringCGLIB$$ab12" becomes
    			// "Foo$$FastClassBySpringCGLIB__".
    			elt.function = cglibPattern.matcher(elt.function).replaceAll("__");
    		} else if (elt.function.contains("$$EnhancerBySpringCGLIB$$")) {
    			elt.function = cglibPattern.matcher(elt.function).replaceAll("__");
    		} else if (elt.function.startsWith("sun.reflect.GeneratedMethodAccessor")) {
    			elt.function = generatedAccessorPattern.matcher(elt.function).replaceAll("GeneratedMethodAccessor__");
    		} else if (elt.function.startsWith("com.sun.proxy.$Proxy")) {
    			// For example, "com.sun.proxy.$Proxy12.invoke" becomes
    			// "com.sun.proxy.DollarProxy__.invoke".
    			elt.function = proxyPattern.matcher(elt.function).replaceAll("DollarProxy__");    			
    		} 
    	}
    }
}
