/*
 * Enumerates the message codes the public API attaches to rejected calls, each pairing a
 * human-readable title with the API_CALL fixability category; the argument checks in
 * PublicAPIControllerBase hand one of them to APIIllegalArgumentException.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.InfoMessage;

public enum PublicAPICodes implements InfoMessage.MessageCode {
    ERR_PUBLICAPI_EMPTY_PARAMETER("Required API call parameter is empty or missing",    InfoMessage.FixabilityCategory.API_CALL),
    ERR_PUBLICAPI_INVALID_PARAMETER("API call parameter has an invalid value",           InfoMessage.FixabilityCategory.API_CALL),
    ERR_PUBLICAPI_INVALID_STATE("API call not possible",                                 InfoMessage.FixabilityCategory.API_CALL);


    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    PublicAPICodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's own name, e.g. "ERR_PUBLICAPI_INVALID_STATE", so
        // renaming a constant changes its code.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
