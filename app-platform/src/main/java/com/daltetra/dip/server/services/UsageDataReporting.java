/*
 * Holds two enums exported to the UI via @UIModel, for the usage reporting mode and its privacy
 * setting.
 */
package com.daltetra.dip.server.services;

import com.daltetra.j2ts.annotations.UIModel;

public class UsageDataReporting {
    @UIModel
    public enum UsageDataReportingMode {
        NO, OPEN_ONLY, DEFAULT
    }

    @UIModel
    public enum UsageDataReportingPrivacyMode {
        ANONYMOUS, LINK, DEFAULT
    }
}
