/*
 * Boots the backend in a fixed order: base folders and logging first, then security flags and JVM
 * metrics, then the transactional config store, the root Spring context and the secrets key. Jetty
 * comes last, serving a DispatcherServlet whose context is a child of the root. main blocks on the
 * returned server until it stops, while start can be called directly with explicit folders.
 * Metrics registration is guarded by a class-wide flag.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DkuBackendInitializer;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.reports.NoopReflectedEventsService;
import com.daltetra.dip.resourceusage.NoopComputeResourceUsageReportingService;
import com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.services.DkuTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;

import java.io.File;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the backend: process configuration and logging, the root Spring context (every service
 * of com.daltetra), the dispatcher servlet context, and Jetty on the port of config/dip.properties.
 * The data folder comes from DIP_HOME, the install folder (holding resources/) from DKUINSTALLDIR.
 */
public class DkuBackendMain extends DKUApp {
    private static final DKULogger logger = DKULogger.getLogger("dku.backend");

    public static void main(String[] args) throws Exception {
        ensureCorrectJavaVersionForDev();
        // Without DKUINSTALLDIR the install folder is the working directory.
        String installDir = System.getenv("DKUINSTALLDIR") != null ? System.getenv("DKUINSTALLDIR") : ".";
        try {
            // join blocks the main thread while Jetty runs. Any Throwable from start or join,
            // including a missing DIP_HOME, is logged and ends the process with status 1.
            start(System.getenv("DIP_HOME"), installDir).join();
        } catch (Throwable e) {
            logger.error("Backend failed to start", e);
            System.exit(1);
        }
    }

    public static Server start(String dipHome, String installDir) throws Exception {
        if (dipHome == null) throw new IllegalArgumentException("DIP_HOME is not set");
        // Set before the logging, params and file lookups below.
        DKUApp.setBaseFolder(dipHome, installDir);
        DKUApp.setProcessType(MainLoggingConfigurator.ProcessType.BACKEND);
        // Read by the logging properties files as ${dip.home}
        System.setProperty("dip.home", DKUApp.getBaseFolder());
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.BACKEND);
        MainLoggingConfigurator.configureLimits();

        Params params = DKUApp.getParams();
        // Each flag is false when absent from the params.
        DKUApp.setSecurityFlags(params.getBoolParam("dku.security.hideLogs", false),
                params.getBoolParam("dku.security.hideErrorStacks", false),
                params.getBoolParam("dku.security.hideLogTails", false),
                params.getBoolParam("dku.security.secureCookies", false),
                params.getBoolParam("dku.security.sameSiteNoneCookies", false));

        // The lock and flag make JVM metrics registration and the JMX reporter start happen once
        // per JVM, even if start runs more than once.
        synchronized (DkuBackendMain.class) {
            if (!metricsStarted) {
                DSSMetrics.registerJVMMetrics();
                DSSMetrics.startJMXReporter();
                metricsStarted = true;
            }
        }

        // The transactional store, with its git history, is the config folder: the DAOs and services read
        // users.json, configkey.json... at its root
        TransactionProvider transactionProvider = new TransactionProvider(DKUApp.getFile("config"),
                new DkuTransactionService.Settings(DKUApp.getFile("tmp", "transactions")));

        AnnotationConfigApplicationContext root = new AnnotationConfigApplicationContext();
        // SpringUtils first: some services reach it from their constructors
        root.register(SpringUtils.class, DkuBackendInitializer.RootContextConfiguration.class,
                NoopReflectedEventsService.class,
                NoRemoteFutureService.class, NoopComputeResourceUsageReportingService.class);
        // Registered with a supplier so the bean wraps the provider built above rather than one
        // Spring would create.
        root.registerBean(DkuTransactionService.class, () -> new DkuTransactionService(transactionProvider));
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(root);
        scanner.addExcludeFilter(new AnnotationTypeFilter(DkuBackendInitializer.NotInRootContext.class));
        // A second MVC configuration, which needs the servlet context: it belongs to the dispatcher
        scanner.addExcludeFilter(new AssignableTypeFilter(WebPathConfiguration.class));
        // SpringUtils is already registered explicitly above, so excluding it keeps the scan from
        // defining it a second time.
        scanner.addExcludeFilter(new AssignableTypeFilter(SpringUtils.class));
        scanner.scan("com.daltetra");
        // Refresh creates the root singletons. The secrets key step needs the TransactionService
        // bean, so it cannot run earlier.
        root.refresh();
        createSecretsKeyIfMissing(root);

        AnnotationConfigWebApplicationContext dispatcherCtx = new AnnotationConfigWebApplicationContext();
        dispatcherCtx.setParent(root);
        // Not refreshed here: the DispatcherServlet initializes it when Jetty starts the servlet.
        dispatcherCtx.register(DkuBackendInitializer.DispatcherServletConfiguration.class);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(JettyUtils.createHttpConfiguration()));
        // By default the backend binds to the loopback interface on port 10000.
        connector.setHost(params.getParam("dku.backend.host", "127.0.0.1"));
        connector.setPort(params.getIntParam("dku.backend.port", 10000));
        server.addConnector(connector);

        // The default form size limit is 10 * 1024 * 1024 = 10485760 bytes.
        ServletContextHandler sch = ServletUtils.createServletContext(params.getIntParam("dku.backend.maxFormContentSize", 10 * 1024 * 1024), "/");
        ServletHolder holder = new ServletHolder(new DispatcherServlet(dispatcherCtx));
        sch.addServlet(holder, "/");
        File uploads = DKUApp.getFile("tmp", "uploads");
        // The uploads folder is created before the multipart configuration points at it.
        DKUFileUtils.mkdirs(uploads);
        ServletUtils.addMultiPartElementConfig(holder, uploads, 1024 * 1024);
        JettyUtils.addHandlers(server, sch);
        server.start();
        // getLocalPort reports the bound port after start, which differs from the configured one
        // when that is 0.
        logger.info("Backend listening on port " + connector.getLocalPort());

        // Runs only after server.start has returned.
        SpringUtils.onDSSStarted();
        return server;
    }

    /** The secrets encryption key is made at the first start: without it no secret can be stored */
    private static void createSecretsKeyIfMissing(AnnotationConfigApplicationContext root) throws Exception {
        // A write transaction on the config store, closed by try-with-resources whether or not a
        // key is created.
        try (RWTransaction t = root.getBean(TransactionService.class).beginWriteAsDSS()) {
            if (!t.isFile(ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.DEFAULT_CONFIG_KEY_FILE)) {
                // Runs only when the key file is absent, so an existing key is never replaced at
                // start.
                ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.generateDefaultKey();
                t.commit("Generate the secrets encryption key");
                // Runs after the commit, once the new key file is part of the config store.
                root.getBean(RegularPasswordEncryptionService.class).reinit();
            }
        }
    }

    /**
     * Read and written only inside the synchronized block on DkuBackendMain.class.
     */
    private static boolean metricsStarted = false;
}
