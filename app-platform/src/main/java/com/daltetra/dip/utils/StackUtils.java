package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Cuts stack traces below a marker frame and renders them.
 */
public class StackUtils {
    /**
     * The trailing dot makes this match only packages below com.daltetra, not other packages that
     * merely begin with the same letters.
     */
    private static final String PROJECT_PACKAGE = "com.daltetra.";

    private StackUtils() {
    }

    /**
     * The frames that called the marker method className.methodName: the frames after the first (innermost)
     * marker frame, skipping further frames of the marker class (for example lambdas), at most maxDepth.
     * Without a marker frame, the whole stack is kept (at most maxDepth frames).
     */
    public static List<StackTraceElement> getStackFrom(StackTraceElement[] stack, String className, String methodName, int maxDepth) {
        List<StackTraceElement> ret = new ArrayList<>();
        for (int i = startAfterMarker(stack, className, methodName); i < stack.length && ret.size() < maxDepth; i++) {
            ret.add(stack[i]);
        }
        return ret;
    }

    /**
     * Like getStackFrom, but only with the project's own frames (no library, JDK, reflection or generated
     * proxy frames), so that the same code path reached through different plumbing gives the same stack.
     * Falls back to getStackFrom when no project frame is found.
     */
    public static List<StackTraceElement> getShortStackForDeduplication(StackTraceElement[] stack, String className, String methodName, int maxDepth) {
        List<StackTraceElement> ret = new ArrayList<>();
        for (int i = startAfterMarker(stack, className, methodName); i < stack.length && ret.size() < maxDepth; i++) {
            String cls = stack[i].getClassName();
            // Frames inside the project package are still dropped when the class name holds "$$"
            // or "$Proxy", the names used by generated subclasses and JDK dynamic proxies.
            if (cls.startsWith(PROJECT_PACKAGE) && !cls.contains("$$") && !cls.contains("$Proxy")) {
                ret.add(stack[i]);
            }
        }
        // An empty result, such as a stack holding only library frames, falls back to the
        // unfiltered frames.
        return ret.isEmpty() ? getStackFrom(stack, className, methodName, maxDepth) : ret;
    }

    /** One frame per line, as in a Java stack trace: "at pkg.Class.method(File.java:12)". */
    public static String getStringStack(List<StackTraceElement> stack) {
        if (stack == null) {
            return "";
        }
        return stack.stream().map(e -> "at " + e).collect(Collectors.joining("\n"));
    }

    /**
     * Returns the index of the first frame to keep. That is the frame after the first marker frame
     * and after any frames of the marker class or its nested classes that follow it. Example:
     * [Marker.m, Marker$1.run, Caller.x] gives 2. With no matching frame it returns 0, so the
     * whole stack is kept.
     */
    private static int startAfterMarker(StackTraceElement[] stack, String className, String methodName) {
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals(methodName)) {
                int j = i + 1;
                while (j < stack.length && isSameClass(stack[j].getClassName(), className)) {
                    j++;
                }
                return j;
            }
        }
        return 0;
    }

    private static boolean isSameClass(String frameClass, String className) {
        // The "$" suffix covers nested, anonymous and lambda classes such as Marker$1, and leaves
        // MarkerHelper unmatched.
        return frameClass.equals(className) || frameClass.startsWith(className + "$");
    }
}
