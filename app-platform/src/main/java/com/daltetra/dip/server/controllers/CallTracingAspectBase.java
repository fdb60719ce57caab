/*
 * Provides the shared pieces of call-tracing aspects for request-mapped controller methods.
 * getMapping builds the full path from class and method RequestMapping values. setAuditContext
 * clears the logging MDC and the audit context for the new call. buildAllCallsLoggingContext
 * records short, non-sensitive argument values into an "apicall" audit object and a list used in
 * debug lines, and it must run before logStart or logDone because only it sets shortParams.
 * reportPossibleAuthenticationFailure routes authentication and authorization exceptions to the
 * audit trail.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;

public class CallTracingAspectBase {
  
  @Autowired
  protected AuditTrailService auditTrailService;
  
  /**
   * Matched with find(), so any parameter name containing one of these words, in any letter case,
   * is masked; AuditedCallAspect reuses this pattern.
   */
  public static final Pattern SENSITIVE_FIELD = Pattern.compile("password|apikey|secret|apiticket", Pattern.CASE_INSENSITIVE);
  /**
   * Also matched as substrings, e.g. "remoteUrl" or "gitReferenceId", and such values pass through
   * URL sanitizing before they are logged or audited.
   */
  public static final Pattern SENSITIVE_URL_FIELDS = Pattern.compile("url|repository|gitReference", Pattern.CASE_INSENSITIVE);
  /**
   * Only the debug start and done lines are suppressed for these paths; emitAudit still emits
   * their audit records.
   */
  static final Set<String> ignoredForLogging = new HashSet<String>();
  static {
    ignoredForLogging.add("/dip/api/futures/get-update");
    ignoredForLogging.add("/dip/api/exports/list");
  }
  
  
  /**
   * Requires a RequestMapping directly on the method with at least one value, and uses only the
   * first value at each level. A class mapping "/dip/api/jobs" with a method mapping "/list" gives
   * "/dip/api/jobs/list".
   */
  protected static String getMapping(Method method) {
    String mapping = (method.getAnnotation(RequestMapping.class)).value()[0];
    RequestMapping classRequestMapping = method.getDeclaringClass().getAnnotation(RequestMapping.class);
    if (classRequestMapping != null) {
      mapping = classRequestMapping.value()[0] + mapping;
    }
    return mapping;
  }

  /**
   * Holds one call's state. As an inner class, it emits through the enclosing aspect's
   * auditTrailService.
   */
  protected class AllCallsLoggingContext {
    AuditObj obj = new AuditObj("apicall");
    String[] parameterNames;
    Object[] parameterValues;
    List<String> shortParams;

    public void logStart(String mapping, String displayedUserStr, AuthCtx authCtx, HttpServletRequest request) {
      String httpMethod = request == null ? "" : (" [" + request.getMethod() + "]");
      // Produces, for example, "Start call: /dip/api/jobs/list [GET] user=none [projectKey=P1]".
      // The auth part appears only when authCtx has at least one via entry.
      if (logger.isDebugEnabled() && !ignoredForLogging.contains(mapping))
        logger.debug("Start call: " + mapping + httpMethod + " user=" + (displayedUserStr == null ? "none" : displayedUserStr) + (authCtx == null || authCtx.getVia().size() <= 0 ? "" : " auth=" + authCtx.toString()) + ((shortParams.size() > 0) ? (" [" + StringUtils.join(shortParams, " ") + "]") : ""));
    }

    public void logDone(String mapping, String displayedUserStr, AuthCtx authCtx, long executeTime, Throwable thrown, HttpServletRequest request) {
      String httpMethod = request == null ? "" : (" [" + request.getMethod() + "]");
      // Same format as logStart, with the time in milliseconds and, on failure, the thrown class's
      // simple name.
      if (logger.isDebugEnabled() && !ignoredForLogging.contains(mapping))
        logger.debug("Done call: " + mapping + httpMethod + " time=" + executeTime + "ms user=" + (displayedUserStr == null ? "none" : displayedUserStr) + (authCtx == null || authCtx.getVia().size() <= 0 ? "" : " auth=" + authCtx.toString()) + ((shortParams.size() > 0) ? (" [" + StringUtils.join(shortParams, " ") + "]") : "") + (thrown == null ? "" : (" thrown=" + thrown.getClass().getSimpleName())));
    }

    public void emitAudit(long executeTime) {
      // The duration is added at emission time, onto the same object that already holds the
      // parameters from buildAllCallsLoggingContext.
      obj.with("time", executeTime);
      auditTrailService.emit(obj);
    }


  }

  /**
   * Only Strings, LoggableAPIResource identifiers and boxed primitives are kept; other objects,
   * such as lists or beans, are left out of both the audit record and the log line.
   */
  protected AllCallsLoggingContext buildAllCallsLoggingContext(ProceedingJoinPoint joinpoint, MethodSignature signature) {
    AllCallsLoggingContext ret = new AllCallsLoggingContext();
    ret.shortParams = new ArrayList<>();
    
    ret.parameterNames = signature.getParameterNames();
    ret.parameterValues = joinpoint.getArgs();
    // When either array is null, no parameters are recorded; otherwise the two arrays are assumed
    // to have the same length.
    if (ret.parameterNames != null && ret.parameterValues != null) {
      for (int i = 0; i < ret.parameterNames.length; ++i) {
        Object parameterValue = ret.parameterValues[i];
        // Masking is checked before the null test, so even a null password argument is recorded as
        // "***".
        if (SENSITIVE_FIELD.matcher(ret.parameterNames[i]).find()) {
          ret.obj.with(ret.parameterNames[i], "***");
          ret.shortParams.add(ret.parameterNames[i] + "=***");
        } else {
          if (parameterValue != null) {
            String pv = null;
            if (parameterValue instanceof String) {
              pv = (String) parameterValue;
            } else if (parameterValue instanceof LoggableAPIResource) {
              pv = ((LoggableAPIResource) parameterValue).getFormattedLoggableIdentifier();
            } else if (parameterValue instanceof Boolean || parameterValue instanceof Integer || parameterValue instanceof Long || parameterValue instanceof Double || parameterValue instanceof Float || parameterValue instanceof Character || parameterValue instanceof Byte || parameterValue instanceof Short) {
              pv = String.valueOf(parameterValue);
            }
            // Sanitizing runs before the length test, so the 100-character limit applies to the
            // sanitized text.
            if (pv != null && SENSITIVE_URL_FIELDS.matcher(ret.parameterNames[i]).find()) {
              pv = UrlRedactionUtils.sanitizeHttpUrls(pv);
            }
            // A value of 100 characters or more is dropped entirely rather than shortened.
            if (pv != null && pv.length() < 100) {
              ret.obj.with(ret.parameterNames[i], pv);
              ret.shortParams.add(ret.parameterNames[i] + "=" + pv);
            }
          }
        }
      }
    }
    return ret;
  }

  /**
   * Clears MDC keys left on the thread by an earlier request. A leftover auth context is logged as
   * a leak, and the context is then reset anyway before the new path is set.
   */
  protected void setAuditContext(String mapping) {
    // reset MDC info
    MDC.clear();
    if (AuditContextBase.getAuthContext() != null) {
      logger.error("Leak of auth context at start of call");
    }
    AuditContextBase.reset();
    AuditContextBase.setPath(mapping);
  }

  /**
   * Only these two exception types are audited here; a null throwable (success) or any other
   * exception produces nothing.
   */
  protected void reportPossibleAuthenticationFailure(Throwable thrown, String auditRoutingKey) {
    if (thrown != null) {
      if (thrown instanceof NotAuthenticatedException) {
        auditTrailService.auditNotAuthenticatedException((NotAuthenticatedException) thrown, auditRoutingKey);
      } else if (thrown instanceof UnauthorizedException) {
        auditTrailService.auditUnauthorizedException((UnauthorizedException) thrown, auditRoutingKey);
      }
    }
  }

  private static DKULogger logger = DKULogger.getLogger("dku.tracing");
}
