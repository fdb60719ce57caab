package com.daltetra.dip.server;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.services.DeploymentMode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DkuBackendMainTest {
    static Path dipHome;
    static int port;

    @BeforeAll
    public static void start() throws Exception {
        TestBackend.get();
        dipHome = TestBackend.dipHome;
        port = TestBackend.port;
    }

    private static int status(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        return c.getResponseCode();
    }

    @Test
    public void startedBackendServesItsPlumbingAndBeans() throws Exception {
        assertEquals(404, status("GET", "/dip/api/no-such-call"));
        assertEquals(405, status("TRACE", "/"));
        // No licence file: a community instance
        assertTrue(SpringUtils.getBean(LicenseStatusService.class).getLicensingStatus().community);
        assertTrue(Files.readString(dipHome.resolve("run/backend.log")).contains("Backend listening on port " + port));
    }

    @Test
    public void dipPropertiesAreReloadedWithDefaults() throws Exception {
        assertEquals(7, DKUApp.getProperty("no.such.key", 7));
        Files.writeString(dipHome.resolve("config/dip.properties"), "dku.backend.port=0\nsome.key=v2\n");
        DKUApp.touchProperties();
        assertEquals("v2", DKUApp.getParams().getParam("some.key"));
        assertEquals(dipHome.toString(), DKUApp.getParams().getParam("dip.home"));
    }

    @Test
    public void installIniValuesAndErrorValue() throws Exception {
        assertEquals("it1", DKUApp.getInstallId());
        // An automation node without the projects module is a deployer
        assertEquals("deployer", DKUApp.getInstallNodeType());
        assertEquals("dflt", DKUApp.getIniValue("general", "nokey", "dflt", "err"));
        Path ini = dipHome.resolve("install.ini");
        Path moved = dipHome.resolve("install.ini.bak");
        Files.move(ini, moved);
        try {
            assertEquals("err", DKUApp.getIniValue("general", "installid", "dflt", "err"));
        } finally {
            Files.move(moved, ini);
        }
        if (!new File("/etc/daltetra-cloud").exists() && !new File("/etc/daltetra-cloudstacks").exists()) {
            assertEquals(DeploymentMode.CUSTOM, DKUApp.getDeploymentMode());
        }
    }
}
