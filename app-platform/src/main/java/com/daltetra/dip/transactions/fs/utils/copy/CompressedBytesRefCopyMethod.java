package com.daltetra.dip.transactions.fs.utils.copy;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.FSUtils;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * NOT concurrent safe
 */
public class CompressedBytesRefCopyMethod implements CopyMethod {

  private final FSUtils.CopyStats stats = new FSUtils.CopyStats();

  @SuppressWarnings("resource")
  public void copyFile(ReadOnlyFS srcFS, RelFile srcFile, @Nullable RelFileAttribute srcAttr, ReadWriteFS dstFS, RelFile dstFile, @Nullable RelFileAttribute dstAttr) throws IOException {
    try {
    	ReadOnlyFS.CompressedFileData compressedFileData = srcFS.readCompressedBytesUnsafe(srcFile);
        dstFS.writeCompressedBytesUnsafeNoMkdir(dstFile, compressedFileData);
        stats.nbFilesCopied++;
    } catch (Exception e) {
      throw new IOException("Error while copying \"" + srcFile + "\" to \"" + dstFile + "\" (" + e.getMessage() + ")", e);
    }
  }

  @Override
  public FSUtils.CopyStats getStats() {
    return stats;
  }
  
  @Override
  public void close() throws IOException {
    // nothing needed
  }
  
}
