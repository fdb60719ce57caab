/*
 * Input stream that delegates to a wrapped stream and is tagged with the RelFile it reads.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.ProxyInputStream;

import java.io.InputStream;

public class RelFileInputStream extends ProxyInputStream{

  public final RelFile file;

  public RelFileInputStream(RelFile file, InputStream in) {
    super(in);
    this.file = file;
  }
  
  /**
   * Wraps the other proxy itself rather than its inner stream, and keeps the same file.
   */
  public RelFileInputStream(RelFileInputStream other){
    super(other);
    this.file = other.file;
  }
}
