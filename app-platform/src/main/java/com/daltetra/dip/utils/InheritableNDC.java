package com.daltetra.dip.utils;

import java.util.Stack;

import org.apache.log4j.NDC;

/**
 * Lets a thread take over the log4j NDC that its creating thread had when it was constructed.
 * The snapshot is taken through an InheritableThreadLocal, so it propagates to every thread
 * created (directly or not) by a thread that has been registered, which is the thread loading
 * DKULogger and any thread that called inheritNDC.
 */
public class InheritableNDC {
    @SuppressWarnings("rawtypes")
    private static final InheritableThreadLocal<Stack> parentNDC = new InheritableThreadLocal<Stack>() {
        @Override
        protected Stack childValue(Stack parentValue) {
            // Runs in the creating thread, while the child is being constructed
            return NDC.cloneStack();
        }
    };

    /** Makes the threads created from now on by the current thread capture its NDC */
    static void register() {
        // get() stores the null initial value. That entry is what makes Thread construction call
        // childValue for this thread's children.
        parentNDC.get();
    }

    /** Sets the NDC of the current thread to the one its creator had when creating it */
    @SuppressWarnings("rawtypes")
    public static void inheritNDC() {
        Stack stack = parentNDC.get();
        if (stack != null && !stack.isEmpty()) {
            // NDC.inherit uses the stack it is given, so a clone keeps this thread's NDC changes
            // out of the stored snapshot.
            NDC.inherit((Stack) stack.clone());
        }
    }
}
