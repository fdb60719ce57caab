/*
 * Accepts only directories, either any directory or only those holding a named regular file, by
 * asking the filesystem about the path and its child.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.IOException;

public class DirectoryFilter implements RelFileFilter {
    private String containingFilePath;

    private DirectoryFilter(String filePath) {
        containingFilePath = filePath;
    }

    public static DirectoryFilter all() {
        return new DirectoryFilter(null);
    }

    public static DirectoryFilter containingFile(String filePath) {
        return new DirectoryFilter(filePath);
    }

    @Override
    public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
        if (fs.isDirectory(file)) {
            // A null path comes from all(); containingFile("x") accepts a directory d only when
            // the path built by d.appendChildPath("x") is a regular file, so a directory named x
            // there does not count.
            if (containingFilePath == null) {
                return true;
            } else if (fs.isFile(file.appendChildPath(containingFilePath))) {
                return true;
            }
        }
        return false;
    }
}
