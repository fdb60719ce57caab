package com.daltetra.dip.module;

import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

/**
 * JDK module access needed by reflection-based code (Gson serializing objects that hold JDK types).
 *
 * On Java 17 the packages of java.base can only be opened to the unnamed module by the JVM command
 * line: the start script passes one "--add-opens java.base/PACKAGE=ALL-UNNAMED" per package of
 * {@link #PACKAGES_TO_OPEN}. Nothing can open them at runtime without an agent, so
 * {@link #openAllModules()} only checks them and warns about the missing flags.
 */
public class ModuleUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.modules");

    /**
     * Each entry yields one flag string, e.g. "--add-opens java.base/java.util=ALL-UNNAMED". The
     * start script must pass the same list.
     */
    static final String[] PACKAGES_TO_OPEN = {
        "java.lang", "java.lang.reflect", "java.io", "java.math", "java.net", "java.nio", "java.nio.charset",
        "java.nio.file", "java.text", "java.time", "java.util", "java.util.concurrent",
        "java.util.concurrent.atomic", "java.util.regex"
    };

    private ModuleUtils() {}

    /**
     * Safe to call at any time and more than once; never throws. Logs a warning naming the
     * --add-opens flags missing from the JVM command line.
     */
    public static void openAllModules() {
        try {
            Module javaBase = Object.class.getModule();
            // The check is made against the unnamed module of the class loader that loaded this
            // class.
            Module unnamed = ModuleUtils.class.getClassLoader().getUnnamedModule();
            List<String> missing = new ArrayList<>();
            for (String pkg : PACKAGES_TO_OPEN) {
                if (!javaBase.isOpen(pkg, unnamed)) {
                    missing.add("--add-opens java.base/" + pkg + "=ALL-UNNAMED");
                }
            }
            if (!missing.isEmpty()) {
                logger.warn("Some JDK packages are not open to reflection, serialization of JDK types may fail. Missing JVM options: "
                        + String.join(" ", missing));
            }
        } catch (RuntimeException e) {
            logger.warn("Could not check JDK modules access", e);
        }
    }
}
