package com.daltetra.dip.transactions.fs.utils.copy;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.FSUtils;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

public class SkipUnlessHashChangedCopyMethod implements CopyMethod {

  private final FSUtils.CopyStats stats = new FSUtils.CopyStats();
  private final CopyMethod copyMethod;

  public SkipUnlessHashChangedCopyMethod(CopyMethod copyMethod) {
    this.copyMethod = copyMethod;
  }
  
  @Override
  public void copyFile(ReadOnlyFS srcFS, RelFile srcFile, @Nullable RelFileAttribute srcAttr, ReadWriteFS dstFS, RelFile dstFile, @Nullable RelFileAttribute dstAttr) throws IOException {
    if (srcAttr != null && dstAttr != null && srcAttr.getLength() == dstAttr.getLength()) {
      byte[] srcHash = srcFS.getHash(srcFile);
      byte[] dstHash = dstFS.getHash(dstFile);
      if (Arrays.equals(srcHash, dstHash)) {
        // same length and same hash -> no copy
        ++stats.nbFilesSkipped;
        return;
      }
    }
    copyMethod.copyFile(srcFS, srcFile, srcAttr, dstFS, dstFile, dstAttr);
  }

  @Override
  public FSUtils.CopyStats getStats() {
    return stats.aggregate(copyMethod.getStats());
  }

  @Override
  public void close() throws IOException {
    copyMethod.close();
  }

}
