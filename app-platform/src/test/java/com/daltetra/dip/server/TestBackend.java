package com.daltetra.dip.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The one backend a test JVM may start (DkuBackendMain keeps static state): started by the first
 * get() on a free port in a temporary data folder, and left running for the following test classes.
 * Later calls point DKUApp back at its data folder.
 */
public class TestBackend {
    public static Path dipHome;
    public static int port;
    private static Server server;

    public static synchronized Server get() throws Exception {
        if (server == null) {
            Path home = Files.createTempDirectory("dip-home");
            Files.createDirectories(home.resolve("config"));
            Files.writeString(home.resolve("config/dip.properties"), "dku.backend.port=0\n");
            Files.writeString(home.resolve("install.ini"), "[general]\ninstallid = it1\nnodeid = n1\nnodetype = automation\n[modules]\nprojects = false\n");
            server = DkuBackendMain.start(home.toString(), new File("..").getAbsolutePath());
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            dipHome = home;
        } else {
            // Other test classes may have pointed DKUApp at their own folders
            DKUApp.touchProperties();
            DKUApp.setBaseFolder(dipHome.toString(), new File("..").getAbsolutePath());
        }
        return server;
    }
}
