/*
 * Keeps a list of relative paths that callers must leave alone, and tells whether a given file
 * falls under any of them. There is one shared set for transactional writes and a narrower one for
 * git.
 */
package com.daltetra.dip.transactions.fs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Class (ProtectedFiles) with static members of type ProtectedFiles.
 * 
 * Contains for-transactions and for-git variants
 * 
 */
public class ProtectedFiles {
    public static final String GITINFO_FILENAME = "git-info.json";

    public static final String DKU_PROJECTS_GIT_IGNORE = ".dku-projects-gitignore";

    public static final String DSS_META_DIRNAME = ".dss-meta";

    /**
     * Each entry goes through RelFile.fromPath. The git set below keeps the first six entries and
     * drops .gitignore, merge-requests.json and version-tags.json.
     */
    public static ProtectedFiles TRANSACTION_PROTECTED_FILES = new ProtectedFiles(".journal",
            ".mainlock", ".wlock", ".ts",
            ProtectedFiles.DSS_META_DIRNAME, ".git", ".gitignore", "merge-requests.json", "version-tags.json");

    public static ProtectedFiles GIT_PROTECTED_FILES = new ProtectedFiles(".journal",
            ".mainlock", ".wlock", ".ts",
            ProtectedFiles.DSS_META_DIRNAME,
            ".git");

    private ProtectedFiles(String... args) {
        for (String e : args) {
            add(RelFile.fromPath(e));
        }
    }

    private final List<RelFile> protectedFiles = new ArrayList<>();

    public void add(RelFile rf) {
        protectedFiles.add(rf);
    }

    /**
     * Stops at the first entry whose isAncestorOf accepts rf; an empty list gives false.
     */
    public boolean isProtected(RelFile rf) {
        for (RelFile pf : protectedFiles) {
            if (pf.isAncestorOf(rf)) {
                return true;
            }
        }
        return false;
    }

    public void assertNotProtected(RelFile rf) throws IOException {
        if (isProtected(rf)) {
            throw new IOException(rf + " is protected");
        }
    }

    /**
     * Hands out the backing list itself, so anything added through it or through add shows up for
     * every user of the shared instance.
     */
    public List<RelFile> list() {
        return protectedFiles;
    }
}
