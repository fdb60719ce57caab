/*
 * Holds the active usage context per thread. get reads it, the setters overwrite it or fill it
 * only when empty, and clear sets it to null.
 */
package com.daltetra.dip.resourceusage;

/**
 *  Access the currently active ComputeResourceUsageContext.
 */
public class CurrentComputeResourceUsageContext {

    public static ComputeResourceUsageContext get() {
        return itl.get();
    }
    
    public static void setInCurrentThread(ComputeResourceUsageContext cruCtx) {
        itl.set(cruCtx);
    }
    
    public static void setInCurrentThreadIfNull(ComputeResourceUsageContext cruCtx) {
        if (itl.get() == null) {
            itl.set(cruCtx);
        }
    }
    
    public static void clear() {
        itl.set(null);
    }
    
    /**
     * childValue returns the parent's object itself, so threads started while a context is set
     * share that one mutable instance rather than a copy.
     */
    private static InheritableThreadLocal<ComputeResourceUsageContext> itl = new InheritableThreadLocal<ComputeResourceUsageContext>() {
        @Override
        public ComputeResourceUsageContext childValue(ComputeResourceUsageContext parent) {
            return parent;
        }
    };
    
}
