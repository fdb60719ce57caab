package com.daltetra.dip.transactions.fs.utils.copy;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class ParallelizedCopyMethod implements CopyMethod {

  private final ConcurrentHashMap<Thread, CopyMethod> perThreadCopyMethod;
  private final ExecutorService executorService;
  private final Supplier<CopyMethod> copyMethodSupplier;
  
  private IOException firstException;
  
  public ParallelizedCopyMethod(int nbThreads, int queueSize, Supplier<CopyMethod> copyMethodSupplier) {
    this.firstException = null;
    this.copyMethodSupplier = copyMethodSupplier;
    this.perThreadCopyMethod = new ConcurrentHashMap<>();
    this.executorService = new ThreadPoolExecutor(nbThreads, nbThreads, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>(queueSize), new ThreadPoolExecutor.CallerRunsPolicy());
   }
  
  @Override
  public void copyFile(ReadOnlyFS srcFS, RelFile srcFile, @Nullable RelFileAttribute srcAttr, ReadWriteFS dstFS, RelFile dstFile, @Nullable RelFileAttribute dstAttr) throws IOException {
    checkError();
    
    executorService.execute(() -> {
      try {
        checkError();
        Thread currentThread = Thread.currentThread();
        CopyMethod copyMethod = perThreadCopyMethod.get(currentThread);
        if (copyMethod == null) {
          copyMethod = copyMethodSupplier.get();
        }
        perThreadCopyMethod.put(currentThread,  copyMethod);
        copyMethod.copyFile(srcFS, srcFile, srcAttr, dstFS, dstFile, dstAttr);
      } catch (Exception e) {
        setError(new IOException("Error while copying \"" + srcFile + "\" to \"" + dstFile + "\" (" + e.getMessage() + ")", e));
      }
    });
  }
  
  private synchronized void setError(IOException e) {
    if (firstException == null) {
      firstException = e;
    }
  }

  private synchronized void checkError() throws IOException {
    if (firstException != null) {
      throw firstException;
    }
  }
  
  @Override
  public FSUtils.CopyStats getStats() {
    return perThreadCopyMethod.values().stream().map(CopyMethod::getStats).reduce(new FSUtils.CopyStats(), FSUtils.CopyStats::aggregate);
  }

  @Override
  public void close() throws IOException {
    executorService.shutdown();
    try {
      while (!executorService.awaitTermination(1, TimeUnit.MINUTES)) {}
    } catch (InterruptedException e) {
      executorService.shutdownNow();
      Thread.currentThread().interrupt();
      checkError();
      throw new IOException("Interrupted while copying files", e);
    } finally {
      for (CopyMethod copyMethod : perThreadCopyMethod.values()) {
        IOUtils.closeQuietly(copyMethod);
      }
    }
    checkError();
  }

}
