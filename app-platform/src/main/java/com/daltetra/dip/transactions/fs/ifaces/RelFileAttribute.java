/*
 * Attributes of one path: whether it is a file or a directory, plus its last-modified time and
 * length.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

public interface RelFileAttribute{
    public enum FileType{
      FILE,
      DIRECTORY
    }
    RelFile getFile();
    FileType getFileType();
    long getLastModified();
    long getLength();
  }
