/*
 * Extends a commit definition with a scope type and an optional item identifier. Both take part in
 * equality and prefix the log text. Two queued commits for different items or scopes are therefore
 * not merged, even when their files, author and message match.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.transactions.fs.RelFile;
import com.google.common.base.Objects;

import java.util.Collection;
import java.util.List;

public class DSSCommitDef extends CommitDef {
    public final CommitDefType type;
    public final String itemId;

    public DSSCommitDef(CommitDefType type, String itemId, GitModel.GitAuthor author, String msg, Collection<RelFile> changes) {
        super(author, msg, changes);
        this.type = type;
        this.itemId = itemId;
    }
    
    public DSSCommitDef(CommitDefType type, String itemId, GitModel.GitAuthor author, String msg, List<String> filePatterns) {
        super(author, msg, filePatterns);
        this.type = type;
        this.itemId = itemId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Output looks like "[PROJECT] [itemId] [author name] message : " followed by one line per
        // file or pattern. The item part is left out when itemId is null.
        sb.append("[" + type.name() + "] ");
        if (itemId != null) {
            sb.append("[" + itemId + "] ");
        }
        sb.append(super.toString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DSSCommitDef) {
            DSSCommitDef cd = (DSSCommitDef) obj;
            // Equality also needs the other object to be a DSSCommitDef, with the same type and
            // itemId on top of the parent's checks.
            return super.equals(cd) && Objects.equal(cd.type, type) && Objects.equal(cd.itemId, itemId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Constant hash, consistent with equals for the same reason as in the parent class.
        return 0;
    }

    public enum CommitDefType {
        GLOBAL,
        PROJECT,
        PLUGIN;
    }
}
