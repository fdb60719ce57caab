/*
 * Produces the startup banner lines: product version, home folder, and OS and Java details.
 * printHello logs them, getHello wraps them as INFO events on the "dku" logger without writing
 * them, and printLambdaHello logs a variant for the API node.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.DKUApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

public class MainUtils {

    private static String getOSAndStuff() {
        // Builds a single line from OS name, version and architecture plus Java vendor and
        // version; an unset property appears as "null".
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
                + " - Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version");
    }

    public static List<String> getHelloMessages(String what) {
        List<String> events = new ArrayList<>();
        events.add("----------------------------------------");
        events.add("DSS startup: " + what + " version:" + DKUApp.getDSSVersion().product_version);
        events.add("DSS home: " + DKUApp.getBaseFolderF().getAbsolutePath());
        events.add("OS: " + getOSAndStuff());
        return events;
    }

    public static void printHello(String what) {
        for (String line : getHelloMessages(what)) {
            logger.info(line);
        }
    }
    
    public static List<LoggingEvent> getHello(String what) {
        List<LoggingEvent> events = new ArrayList<>();
    	for (String line : getHelloMessages(what)) {
    		// The events carry no exception, and each one is built but not sent to any appender.
    		events.add(new LoggingEvent("dku", logger, Priority.INFO, line, null));
        }
    	return events;
    }

    public static void printLambdaHello() {
        logger.info("----------------------------------------");
        logger.info("DSS startup: API Node");
        // Concatenation turns an unset environment variable into the text "null" instead of
        // failing.
        logger.info("API node home: " + System.getenv("DKU_LAMBDA_HOME"));
        logger.info("Base DSS home: " + System.getenv("DIP_HOME"));
        logger.info("OS: " + getOSAndStuff());
    }

    private static Logger logger = Logger.getLogger("dku");
}
