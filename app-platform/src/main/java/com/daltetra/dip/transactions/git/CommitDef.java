/*
 * Describes one Git commit to make: an author, a message, and either an explicit set of files or a
 * list of file patterns. Each constructor sets the other of those two fields to null. Queues use
 * equals to find and merge duplicate scheduled commits, and toString builds the text written to
 * debug logs.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.transactions.fs.RelFile;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommitDef {
    public final GitModel.GitAuthor author;
    public final String message;

    public final Set<RelFile> changes;
    public final List<String> filePatterns;
    
    /**
     * The changes are copied into a new HashSet and wrapped as unmodifiable. Later edits to the
     * caller's collection can't alter this definition, and duplicate files collapse to one entry.
     */
    public CommitDef(GitModel.GitAuthor author, String msg, Collection<RelFile> changes) {
        Preconditions.checkNotNull(author);
        this.author = author;
        this.message = msg;
        this.changes = Collections.unmodifiableSet(new HashSet<>(changes));
        this.filePatterns = null;
    }
    
    /**
     * The caller's list reference is stored directly, unlike the file-based constructor, which
     * copies its input.
     */
    public CommitDef(GitModel.GitAuthor author, String msg, List<String> filePatterns) {
        Preconditions.checkNotNull(author);
        this.author = author;
        this.message = msg;
        this.changes = null;
        this.filePatterns = filePatterns;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CommitDef) {
            CommitDef cd = (CommitDef) obj;
            // Equality needs files, patterns, author, author email and message all to match. A
            // file-based and a pattern-based definition never compare equal, because the
            // file-based one has a non-null changes set and the other has null.
            return Objects.equal(cd.changes, changes)
                    && Objects.equal(cd.filePatterns, filePatterns)
                    && Objects.equal(author, cd.author)
                    && Objects.equal(author.email, cd.author.email)
                    && Objects.equal(message, cd.message);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(author.name).append("] ").append(message).append(" : \n");
        // A null changes set marks a pattern-based definition, so its patterns are listed instead
        // of files.
        if (changes != null) {
            for (RelFile rf : changes) {
                sb.append(" - ").append(rf).append("\n");
            }
        } else {
            for (String pattern : filePatterns) {
                sb.append(" - ").append(pattern).append("\n");
            }
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals whatever fields equals compares, but every
        // definition lands in the same hash bucket.
        return 0;
    }
}
