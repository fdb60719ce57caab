/*
 * Returns a shared secret kept in run/shared-secret.txt, creating the file on demand. Both public
 * entry points go through one synchronized method on the class lock, so within this process
 * reading and creating never interleave. getSharedSecretOrNull never creates and yields null when
 * the file is absent. getSharedSecret creates only when canCreate is true and otherwise fails on a
 * missing file.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SharedSecretUtils {
	public synchronized static String getSharedSecretOrNull() {
	    return getSharedSecret(true /* optional */, false);
	}

	public synchronized static String getSharedSecret(boolean canCreate) {
	    return getSharedSecret(false /* not optional */, canCreate);
	}

	private synchronized static String getSharedSecret(boolean isOptional, boolean canCreate) {
        try {
            String sharedSecret = null;
            File f = DKUApp.getFile("run/shared-secret.txt");
            // A zero-length file counts as missing, so it is either regenerated or reported.
            if(!f.exists() || f.length() <= 0) {
                if (!canCreate) {
                    if (isOptional) {
                        return null;
                    }
                    logger.error("Missing shared secret file, and current process has no right to recreate it");
                    throw new IOException("File " + f.getAbsolutePath() + " is missing or empty "
                            + "(maybe as a result of hard power-off of the machine). Remove and restart DSS.");
                }
                logger.info("Create shared secret file");
                sharedSecret = SecretKeyGenerator.generate(64);
                DKUFileUtils.writeFileUTF8(f, sharedSecret);
            } else {
     	        logger.trace("Read shared secret from existing file");
                sharedSecret = DKUFileUtils.readFileToStringUTF8(f);
            }
            // Surrounding whitespace, such as a trailing newline in the file, is not part of the
            // returned secret.
            return sharedSecret.trim();
        } catch (IOException e) {
            // The missing-file IOException thrown above also ends up here, so callers receive an
            // unchecked Error.
            throw new Error("Unexpected error", e);
        }
	}

	private static Logger logger = Logger.getLogger("dip.shared.secret");
}
