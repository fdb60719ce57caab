package com.daltetra.common.stereotype;

/** Marks an interface as a layer of processing on top of a SafeX interface, that adds unsafety,
 * but relies on the SafeX for some parsing or validation.
 * */
public interface MightBeUnsafe {}
