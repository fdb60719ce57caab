/*
 * Fetches remote resources like the standard retriever but first logs each URL at info, with tight
 * limits of 500 ms to connect, 500 ms to read and 51,200 bytes of content.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.DefaultResourceRetriever;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Resource;

import java.io.IOException;
import java.net.URL;

public class LoggingResourceRetriever extends DefaultResourceRetriever {
    private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

    /**
     * Creates a resource retriever with fixed connect/read timeouts
     * and size limit.
     */
    public LoggingResourceRetriever() {
        super(500, 500, 50 * 1024);
    }

    @Override
    public Resource retrieveResource(URL url) throws IOException {
        logger.info("Retrieving resource from URL: '" + url + "'");
        return super.retrieveResource(url);
    }
}
