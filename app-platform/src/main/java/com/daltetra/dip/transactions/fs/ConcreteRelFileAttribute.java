/*
 * Holds one file's attributes in final fields set once by the constructor; each getter returns its
 * stored value unchanged.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

public class ConcreteRelFileAttribute implements RelFileAttribute {
    private final RelFile file;
    private final FileType fileType;
    private final long lastModified;
    private final long length;

    /**
     * No value is checked: BlackHoleFS passes -1 for its root's last-modified time and length, and
     * a null file or type is not rejected.
     */
    public ConcreteRelFileAttribute(RelFile file, FileType fileType, long lastModified, long length) {
        this.file = file;
        this.fileType = fileType;
        this.lastModified = lastModified;
        this.length = length;
    }

    @Override
    public RelFile getFile() {
        return file;
    }

    @Override
    public FileType getFileType() {
        return fileType;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public long getLength() {
        return length;
    }
}
