/*
 * Makes Spring's standard multipart parsing work under the embedded Jetty by putting a
 * MultipartConfigElement on the request before parsing. If the request lacks that attribute, it
 * scans the servlet context's registrations, stores the config of the first Jetty registration
 * that declares one, then hands the request to the standard resolver.
 */
package com.daltetra.dip.server;

import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

//Jetty expects the MultipartConfigElement of the servlet to be set as request attribute
//before multipart parsing
public class DkuStandardServletMultipartResolver extends StandardServletMultipartResolver {

    @Override
    public MultipartHttpServletRequest resolveMultipart(HttpServletRequest request) throws MultipartException {
        // The attribute name carries the same relocated package prefix as the Jetty classes
        // imported above.
        String attributeName = "com.daltetra.dss.shadelib.org.eclipse.jetty.multipartConfig";
        // An attribute already on the request is kept as is.
        if (request.getAttribute(attributeName) == null) {
            for (ServletRegistration reg : request.getServletContext().getServletRegistrations().values() ) {
                if(reg instanceof ServletHolder.Registration){
                    MultipartConfigElement mpce = ((ServletHolder.Registration) reg).getMultipartConfigElement();
                    if (mpce != null) {
                        request.setAttribute(attributeName, mpce);
                        // When several servlets declare a config, the map's iteration order
                        // decides which one is used.
                        break;
                    }
                }
            }
        }
        return super.resolveMultipart(request);
    }
}
