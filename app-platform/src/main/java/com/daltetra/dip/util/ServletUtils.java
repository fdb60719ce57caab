/*
 * Jetty servlet helpers: they read cookies into name-to-value maps from a raw header, a servlet
 * request or a WebSocket upgrade request, and build a UTF-8 context handler and multipart upload
 * settings.
 */
package com.daltetra.dip.util;

import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.UpgradeRequest;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServletUtils {

    /**
     * A name is any run of characters other than '=', and the value runs up to the next ';'; after
     * it, an optional ';' and one whitespace character are consumed. So "a=1; b=2" gives a→1 and
     * b→2.
     */
    private static final Pattern cookiePattern = Pattern.compile("([^=]+)=([^\\;]*);?\\s?");
    public static Map<String, String> parseCookies(String headerLine) {
        Map<String, String> ret = new HashMap<String, String>();
        Matcher matcher = cookiePattern.matcher(headerLine);
        while (matcher.find()) {
            // A repeated name keeps its last value.
            ret.put(matcher.group(1), matcher.group(2));
        }
        return ret;
    }

    public static Map<String, String> parseCookies(HttpServletRequest req) {
        Map<String, String> ret = new HashMap<String, String>();
        // getCookies returns null when the request carries no cookies, and that case yields an
        // empty map.
        if (req.getCookies() != null) {
            for (Cookie c : req.getCookies()) {
                ret.put(c.getName(), c.getValue());
            }
        }
        return ret;
    }

    public static Map<String, String> parseCookies(UpgradeRequest req) {
        String cookieHeader = req.getHeader("Cookie");
        // A request without a Cookie header gets a new empty map instead of going through the
        // parser.
        if (cookieHeader == null) {
            return new HashMap<String, String>();
        }
        return ServletUtils.parseCookies(cookieHeader);
    }

    public static ServletContextHandler createServletContext(int maxFormContentSize, String contextPath) {
        ServletContextHandler sch = new ServletContextHandler();
        sch.setDefaultRequestCharacterEncoding("UTF-8");
        sch.setDefaultResponseCharacterEncoding("UTF-8");
        sch.setMaxFormContentSize(maxFormContentSize);
        sch.setContextPath(contextPath);


        return sch;
    }

    public static void addMultiPartElementConfig(ServletHolder sh, File location, int fileSizeThreshold) {
        ServletHolder.Registration registration = sh.getRegistration();
        MultipartConfigElement multipartConfigElement = getMultipartConfigElement(location, fileSizeThreshold);
        registration.setMultipartConfig(multipartConfigElement);
    }

    public static MultipartConfigElement getMultipartConfigElement(File location, int fileSizeThreshold) {
        String uploadLocation = location.getAbsolutePath();
        // Both size limits are Long.MAX_VALUE, so uploads have no size cap. Parts larger than
        // fileSizeThreshold bytes are written to disk under the location's absolute path.
        return new MultipartConfigElement(uploadLocation, Long.MAX_VALUE, Long.MAX_VALUE, fileSizeThreshold);
    }
}
