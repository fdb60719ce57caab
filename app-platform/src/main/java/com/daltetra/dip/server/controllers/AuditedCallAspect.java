/*
 * Wraps every method carrying AuditedCall in around advice that always emits one "generic" audit
 * record, whether the call returns or throws. Argument values are indexed by parameter name, and
 * the ${...} placeholders in the annotation's templates are resolved against them. Values are
 * rendered as JSON where DkuJsonForSpring allows, and otherwise with toString. Names matching
 * CallTracingAspectBase's patterns are masked or URL-sanitized. The record is built in finally,
 * then passed to the optional transformer, then given error fields if the call threw, and finally
 * sent to AuditTrailService.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(2)
public class AuditedCallAspect  {

	@SuppressWarnings("serial")
	@Around(value="execution(* *(..)) && @annotation(auditedcall)", argNames="pjp,auditedcall")
	public Object doCall(final ProceedingJoinPoint pjp, AuditedCall auditedCall) throws Throwable {
		MethodSignature signature = (MethodSignature) pjp.getSignature();
		String[] parameterNames = signature.getParameterNames();
		Object[] parameterValues = pjp.getArgs();
		
		// Templates are only resolved in finally, after the call, so a mutable argument is
		// rendered in its post-call state.
		final Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < parameterNames.length; ++i) {
			map.put(parameterNames[i], parameterValues[i]);
		}
		
		// An unknown placeholder name or a null argument resolves to the literal text "null". The
		// mask check runs before the URL check, so a name matching both patterns gets "***".
		StrSubstitutor substitutor = new StrSubstitutor(new StrLookup() {
			@Override
			public String lookup(String key) {
				Object value = map.get(key);
				if (value == null) {
					return "null";
				} else {
		            String strValue = getStringRepresentation(value);

					// The check uses find() on the name, case-insensitively, so a parameter such
					// as "newPassword" or "APIKEY" is replaced by "***".
					if (CallTracingAspectBase.SENSITIVE_FIELD.matcher(key).find()) {
			              return "***";
			            }

					if (CallTracingAspectBase.SENSITIVE_URL_FIELDS.matcher(key).find()) {
						return UrlRedactionUtils.sanitizeHttpUrls(strValue);
					}

		            return strValue;
				}
			}

	          // Strings, numbers and other simple value types are not jsonifiable, so they fall
	          // through to toString. A JSON failure is logged, and toString is used as a fallback.
	          private String getStringRepresentation(Object object) {
	            if (DkuJsonForSpring.isJsonifiable(object.getClass())) {
	              try {
	                return JSON.json(object);
	              } catch (Exception e) {
	                logger.error(e);
	              }
	            }
	            return object.toString();
	          }
		});

		// Records the failure so finally can add error fields; the original throwable is rethrown
		// unchanged.
		Throwable thrown = null;
		try {
			Object ret = pjp.proceed();
			return ret;
		} catch (Throwable t) {
			thrown  = t;
			throw t;
		} finally {
			AuditObj obj = new AuditObj("generic");
			// With {"event", "jobpurge", "detail", "${mode}"} and mode="full", the record gets
			// event=jobpurge and detail=full.
			for (int i = 0; i < auditedCall.value().length; i += 2) {
				String key = auditedCall.value()[i];
				String bval = auditedCall.value()[i + 1];
				String eval = substitutor.replace(bval);
				obj.with(key, eval);
			}
			
			// A new transformer is created for every call through its no-argument constructor; the
			// default no-op class is never instantiated.
			if (!auditedCall.transformer().equals(AuditTransformer.NoopTransformer.class)) {
				AuditTransformer t = (AuditTransformer) auditedCall.transformer().newInstance();
				t.transform(obj);
			}
			
			// The error fields are added after the transformer has run, so it cannot alter or
			// remove them.
			if (thrown != null) {
				obj.with("errorType", thrown.getClass().getCanonicalName()).with("errorMsg", ExceptionUtils.getMessageWithCauses(thrown));
				auditTrailService.emit(obj);
			} else {
				auditTrailService.emit(obj);
			}
		}
	}

	@Autowired
	private AuditTrailService auditTrailService;

	private static DKULogger logger = DKULogger.getLogger("dku.internal.audit.aspect");
}
