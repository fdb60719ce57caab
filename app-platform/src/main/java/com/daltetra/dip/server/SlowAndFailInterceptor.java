/*
 * Spring MVC interceptor that injects failures and latency, driven by two public static fields
 * shared by every instance. When failCalls is true, each request whose URI lacks "/slow-fail" gets
 * a 503 and stops before its handler. A positive callsDelay adds a sleep after the handler
 * returns.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.utils.DKUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class SlowAndFailInterceptor implements HandlerInterceptor {
    public static int callsDelay = 0;
    public static boolean failCalls = false;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // URIs containing "/slow-fail" are exempt, so those endpoints stay reachable while
        // everything else fails.
        if (failCalls && !request.getRequestURI().contains("/slow-fail")) {
            response.sendError(503, "This call is doomed to fail");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) throws Exception {
        if (callsDelay > 0) {
            DKUtils.unsafeSleep(callsDelay);
        }
    }
}
