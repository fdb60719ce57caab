/*
 * Maps a RelFile to a concrete File location.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.File;

public interface RelFileResolver {
    File resolve(RelFile rFile);
}
