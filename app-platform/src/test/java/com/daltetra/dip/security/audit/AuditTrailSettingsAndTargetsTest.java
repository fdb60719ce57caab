package com.daltetra.dip.security.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.server.SpringUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class AuditTrailSettingsAndTargetsTest {

    @Test
    void targetsFromTheSettingsFileReceiveEventsAndUnsupportedOnesAreLeftOut(@TempDir File dir) throws Exception {
        Files.createDirectories(dir.toPath().resolve("config"));
        Files.writeString(dir.toPath().resolve("config/dip.properties"), "");
        DKUApp.setBaseFolder(dir.getPath(), dir.getPath());
        assertTrue(new FileAuditTrailSettingsProvider().get().targets.isEmpty());

        Files.writeString(dir.toPath().resolve("config/audit-trail.json"),
                "{\"targets\": [{\"type\": \"LOG4J\", \"loggerSuffix\": \"test\", \"appendTopicToLogger\": false, \"topicsFiltering\": \"SELECTED\", \"topics\": [\"generic\"]},"
                + " {\"type\": \"KAFKA\", \"connection\": \"k\"}]}");
        List<String> logged = new ArrayList<>();
        Logger.getLogger("dku.audit.test").addAppender(new AppenderSkeleton() {
            @Override protected void append(LoggingEvent event) { logged.add(event.getRenderedMessage()); }
            @Override public void close() {}
            @Override public boolean requiresLayout() { return false; }
        });
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(SpringUtils.class, AuditTrailTargetFactory.class)) {
            AuditDispatcher dispatcher = new AuditDispatcher(new FileAuditTrailSettingsProvider().get());
            dispatcher.dispatch(new AuditObj("generic").with("msgType", "hello"));
            dispatcher.dispatch(new AuditObj("authfail").with("msgType", "filtered"));
        } finally {
            SpringUtils.kill();
        }
        assertEquals(1, logged.size(), logged.toString());
        assertTrue(logged.get(0).contains("\"msgType\":\"hello\"") && logged.get(0).contains("\"auditTopic\":\"generic\""), logged.get(0));

        CodedException e = assertThrows(CodedException.class, () -> new AuditTrailTargetFactory().build(new KafkaTargetSettings()));
        assertTrue(e.getMessage().contains("KafkaTargetSettings are not supported"), e.getMessage());
    }
}
