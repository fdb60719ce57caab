/*
 * Creates a temporary working directory, reads the DKUINSTALLDIR environment variable, configures
 * DKUApp with both paths and returns the canonical install directory for the translator mains.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.DKUApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class AbstractJavaTranslateMain {
	static File initAndGetInstallDir() throws IOException {
		Path dir = Files.createTempDirectory("java-translate-dip");
		final String installDirStr = System.getenv("DKUINSTALLDIR");
		if (installDirStr == null) {
			throw new RuntimeException("DKUINSTALLDIR is not set");
		}
		final File installDir = new File(installDirStr).getCanonicalFile();
		// The variable must name the repository root: a directory that contains
		// app-platform/src/main/java. Anything else fails here, before DKUApp is configured.
		if (!new File(installDirStr, "app-platform/src/main/java").isDirectory()) {
			throw new RuntimeException("DKUINSTALLDIR is not set to the root of the DSS git repository");
		}
		DKUApp.configureNoConfig(dir.toAbsolutePath().toString(), installDir.toString());
		return installDir;
	}

}
