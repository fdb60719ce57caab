package com.daltetra.dip.transactions.fs.utils.copy;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import javax.annotation.Nullable;

public class RetriableCopyMethod implements CopyMethod {

  private static final DKULogger logger = DKULogger.getLogger("dku.transactions.copy");
  
  private final int maxRetry;
  private final CopyMethod copyMethod;

  public RetriableCopyMethod(CopyMethod copyMethod, int maxRetry) {
    this.copyMethod = copyMethod;
    this.maxRetry = maxRetry;
  }
  
  @Override
  public void copyFile(ReadOnlyFS srcFS, RelFile srcFile, @Nullable RelFileAttribute srcAttr, ReadWriteFS dstFS, RelFile dstFile, @Nullable RelFileAttribute dstAttr) throws IOException {
    if (maxRetry <= 0) {
      copyMethod.copyFile(srcFS, srcFile, srcAttr, dstFS, dstFile, dstAttr);
      return;
    }
    int retryCount = 0;
    while (retryCount <= maxRetry) {
      try {
        copyMethod.copyFile(srcFS, srcFile, srcAttr, dstFS, dstFile, dstAttr);
        return;
      } catch (Exception e) {
        if (Thread.currentThread().isInterrupted()) {
          throw new IOException("Interrupted while retrying file copy", e);
        }
        if (retryCount >= maxRetry) {
          throw new IOException(String.format("Copy attempt %s of %s failed, max retry reached", retryCount + 1, maxRetry + 1), e);
        } else {
          logger.warnV("Copy attempt %s of %s failed with error: %s", retryCount + 1, maxRetry + 1, e.getMessage());
          ++retryCount;
        }
      }
    }
  }

  @Override
  public FSUtils.CopyStats getStats() {
    return copyMethod.getStats();
  }

  @Override
  public void close() throws IOException {
    copyMethod.close();
  }

}
