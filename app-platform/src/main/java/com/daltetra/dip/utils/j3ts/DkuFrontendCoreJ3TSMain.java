/*
 * Generates TypeScript from the app-platform and dku-core classes into the frontend's
 * generated-sources/j2ts directory. J3TS_MODE chooses where compiled classes are read from:
 * IntelliJ output directories or the built jars in dist. Source directories are the same in both
 * modes.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;

public class DkuFrontendCoreJ3TSMain extends AbstractJavaTranslateMain {

	public static void main(String[] args) throws Exception {
		File installDir = initAndGetInstallDir();

		final File outDir = new File(installDir,
				"dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts");

		Translator translator = new TSTranslator(installDir, outDir, true);

		// Any value other than INTELLIJ or JARS, including an unset variable, stops the run before
		// translation.
		if ("INTELLIJ".equals(System.getenv("J3TS_MODE"))) {
			translator.addRootMapping("out/production/app-platform/",
					"app-platform/src/main/java", "app-platform/src/main/java");
			translator.addRootMapping("out/production/dku-core/",
					"dku-core/src/main/java", "dku-core/src/main/java");
		} else if ("JARS".equals(System.getenv("J3TS_MODE"))) {
			translator.addRootMapping("dist/daltetra-app-platform.jar",
					"app-platform/src/main/java", "app-platform/src/main/java");
			translator.addRootMapping("dist/daltetra-core.jar",
					"dku-core/src/main/java", "dku-core/src/main/java");
		} else {
			throw new RuntimeException("Please set env J3TS_MODE to INTELLIJ or JARS");
		}

		// Runs only after both root mappings have been added.
		translator.translate();
	}

}
