package com.daltetra.dip.maintainance;

/**
 * Jobs that implement this interface don't trigger "job executed" logs.
 *
 */
public interface UnloggedJob { }
