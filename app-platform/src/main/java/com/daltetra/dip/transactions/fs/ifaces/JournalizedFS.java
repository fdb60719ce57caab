/*
 * Read-write file system that can build a Journal of its changes and be given protected files.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ProtectedFiles;

import java.io.IOException;

public interface JournalizedFS extends ReadWriteFS {
	Journal buildJournal() throws IOException;
	void setProtectedFiles(ProtectedFiles pf);
}
