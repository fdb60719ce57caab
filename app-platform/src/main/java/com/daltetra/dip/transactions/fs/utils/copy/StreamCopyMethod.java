package com.daltetra.dip.transactions.fs.utils.copy;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

/**
 * NOT concurrent safe
 */
public class StreamCopyMethod implements CopyMethod {

  private final byte[] buffer;
  private final FSUtils.CopyStats stats = new FSUtils.CopyStats();
  
  public StreamCopyMethod(int bufferSize) {
    this.buffer = new byte[bufferSize];
  }

  public StreamCopyMethod() {
    this(64 * 1024);
  }
  
  public void copyFile(ReadOnlyFS srcFS, RelFile srcFile, @Nullable RelFileAttribute srcAttr, ReadWriteFS dstFS, RelFile dstFile, @Nullable RelFileAttribute dstAttr) throws IOException {
    try {
      try (InputStream in = srcFS.readStream(srcFile);
          OutputStream out = dstFS.writeStreamNoMkdir(dstFile)) {
        IOUtils.copyLarge(in, out, buffer);
        ++stats.nbFilesCopied;
      }
    } catch (Exception e) {
      throw new IOException("Error while copying \"" + srcFile + "\" to \"" + dstFile + "\" (" + e.getMessage() + ")", e);
    }
  }

  @Override
  public FSUtils.CopyStats getStats() {
    return stats;
  }
  
  @Override
  public void close() {
  }
  
}
