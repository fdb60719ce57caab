/*
 * Message codes for kernel errors, each with a title and a fixability category; the code string
 * returned by getCode is the constant's own name, for example ERR_COMPUTE_KERNEL_FAILURE.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum KernelErrorCodes implements MessageCode {
    ERR_COMPUTE_KERNEL_FAILURE("Unexpected kernel failure", FixabilityCategory.UNKNOWN);

    private final String title;
    private final FixabilityCategory fixability;

    private KernelErrorCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Renaming a constant therefore changes its code string.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public FixabilityCategory getFixability() {
        return fixability;
    }
}
