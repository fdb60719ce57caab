package com.daltetra.dip.server.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.security.audit.AuditTrailSettingsAndTargetsTest;
import com.daltetra.dip.security.audit.IAuditTrailBufferService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

public class AuditedCallAspectTest {
    @BeforeAll
    public static void start() throws Exception {
        TestBackend.get();
    }

    /** What the dispatcher configuration carries (not a @Configuration: the start would scan it into the root) */
    @EnableAspectJAutoProxy
    static class WithAspects {
    }

    /** Stands in for the product's controllers, which carry the annotation */
    public static class JobsController {
        @AuditedCall({"msgType", "jobs-purge", "mode", "${mode}", "pw", "${password}", "key", "${apiKey}", "secret", "${clientSecret}", "remote", "${remoteUrl}", "opts", "${options}"})
        public String purge(String mode, String password, String apiKey, String clientSecret, String remoteUrl, Map<String, Integer> options) {
            if ("fail".equals(mode)) throw new IllegalStateException("Nothing to purge");
            return "done";
        }
    }

    static class RootHolder {
        @Autowired ApplicationContext root;
    }

    @Test
    public void annotatedCallIsAuditedOncePerCallWithItsSecretsMasked() throws Exception {
        ApplicationContext root = SpringUtils.getInstance().createBean(RootHolder.class).root;
        AuditTrailSettingsAndTargetsTest.configure("{\"targets\": [{\"type\": \"LOG4J\", \"loggerSuffix\": \"calls\"}]}");
        try (AnnotationConfigApplicationContext child = new AnnotationConfigApplicationContext()) {
            child.setParent(root);
            child.register(WithAspects.class, JobsController.class);
            child.refresh();
            JobsController c = child.getBean(JobsController.class);
            assertTrue(AopUtils.isAopProxy(c));

            assertEquals("done", c.purge("all-7", "pw1", "k1", "s1", "https://u:p@git.test/r?token=t1&x=1", Map.of("days", 3)));
            List<JsonObject> calls = calls("all-7");
            assertEquals(1, calls.size());
            JsonObject o = calls.get(0);
            assertEquals("***", o.get("pw").getAsString());
            assertEquals("***", o.get("key").getAsString());
            assertEquals("***", o.get("secret").getAsString());
            assertEquals("https://u:***@git.test/r?token=***&x=1", o.get("remote").getAsString());
            assertEquals("{\"days\":3}", o.get("opts").getAsString());
            assertFalse(o.has("errorType"));

            assertThrows(IllegalStateException.class, () -> c.purge("fail", null, null, null, null, null));
            o = calls("fail").get(0);
            assertEquals("null", o.get("pw").getAsString());
            assertEquals("java.lang.IllegalStateException", o.get("errorType").getAsString());
            assertEquals("Nothing to purge", o.get("errorMsg").getAsString());
        } finally {
            AuditTrailSettingsAndTargetsTest.configure(null);
        }
        String log = Files.readString(TestBackend.dipHome.resolve("run/backend.log"));
        assertTrue(log.matches("(?s).*\\[dku\\.audit\\.calls\\.generic\\] \\{\"msgType\":\"jobs-purge\",\"mode\":\"all-7\",\"pw\":\"\\*\\*\\*\".*"));
        assertFalse(log.contains("pw1") || log.contains("\"k1\"") || log.contains("\"s1\""));
    }

    private static List<JsonObject> calls(String mode) {
        return SpringUtils.getBean(IAuditTrailBufferService.class).get(true).events.stream()
                .map(e -> e.obj).filter(o -> o.has("mode") && "jobs-purge".equals(o.get("msgType").getAsString()) && mode.equals(o.get("mode").getAsString()))
                .collect(Collectors.toList());
    }
}
