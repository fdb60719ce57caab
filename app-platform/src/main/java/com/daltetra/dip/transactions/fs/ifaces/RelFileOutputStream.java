/*
 * Output stream that delegates to a wrapped stream and is tagged with the RelFile it writes.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.ProxyOutputStream;

import java.io.OutputStream;

public  class RelFileOutputStream extends ProxyOutputStream{

  public final RelFile file;

  public RelFileOutputStream(RelFile file, OutputStream out) {
    super(out);
    this.file = file;
  }
  /**
   * Wraps the other proxy itself rather than its inner stream, and keeps the same file.
   */
  public RelFileOutputStream(RelFileOutputStream other){
    super(other);
    this.file = other.file;
  }
}
