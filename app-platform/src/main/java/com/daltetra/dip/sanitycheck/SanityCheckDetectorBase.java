package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.List;
import java.util.Set;

public interface SanityCheckDetectorBase {
    /**
     * Codes the detectors inspects
     */
    List<InfoMessage.MessageCode> getCodes();

    enum SanityCheckCode implements InfoMessage.MessageCode {
        /**
         * The fallback code used when a detector throws; it lets one failing detector report
         * itself without stopping the others.
         */
        FATAL_DETECTOR_ANALYSIS_FAILURE("Detector analysis failure", InfoMessage.FixabilityCategory.UNKNOWN);;

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        SanityCheckCode(String title, InfoMessage.FixabilityCategory fixabilityCategory) {
            this.title = title;
            this.fixability = fixabilityCategory;
        }

        @Override public String getCode() {return name();}
        @Override public String getCodeTitle() {return title;}
        @Override public InfoMessage.FixabilityCategory getFixability() {return fixability;}
    }

    /**
     * Runs the analysis, and returns the analysis results
     * @param exclusionList should avoid running the checks listed in this exclusion list
     */
    SanityCheckInfoMessages runAnalysis(Set<String> exclusionList);

    /**
     * Creates a fatal message that the detector has encountered an unrecoverable error
     */
    default InfoMessage createFatalMessage(Throwable e) {
        // The message names the concrete detector class and the full cause chain, so a failure can
        // be traced without the stack trace.
        return InfoMessage.fatalV(SanityCheckCode.FATAL_DETECTOR_ANALYSIS_FAILURE, "Analysis failure for %s: %s.", this.getClass().getSimpleName(), ExceptionUtils.getMessageWithCauses(e));
    }
}
