/*
 * Holds a file or directory path as a File that deletes itself on close, for use in
 * try-with-resources. close deletes a directory or a plain file, logs any failure instead of
 * throwing, and does nothing if the path is gone.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;

import org.apache.log4j.Logger;

public class AutoDelete extends File implements AutoCloseable {
    private static final long serialVersionUID = -133238983268210147L;

    public AutoDelete(File f) {
        super(f.getAbsolutePath());
    }

    @Override
    public void close() {
        try {
            if (isDirectory())
                DKUFileUtils.deleteDirectory(this);
            else if (isFile())
                DKUFileUtils.forceDelete(this);
        } catch (Exception e) {
            logger.error("Unable to delete temporary : " + getAbsolutePath() + ": "
                    + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private static Logger logger = Logger.getLogger(AutoDelete.class);
}
