/*
 * A read-only file system that holds nothing: listing any directory gives an empty list, reading
 * any file throws, and only the root has attributes.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class BlackHoleFS extends ReadOnlyFSBase {
    

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        throw new IOException("File not found: " + file);
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (file.isRoot()) {
            // The root is reported as a directory, with -1 for both its last-modified time and its
            // length.
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        }
        
        // Any non-root path gets null here rather than an exception.
        return null;
    }

}
