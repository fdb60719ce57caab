/*
 * Records filesystem changes as separate lists and replays them in a fixed order: file deletions,
 * directory deletions, directory creations, then writes. Each written file gets an MD5 of its
 * uncompressed content and a short temporary name. That name comes from the file's path and a
 * sequence number assigned in addWrittenFile. The content and the counter are transient, so
 * serialisers that honour the modifier leave them out.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A journal is simply a list of operations that can be performed on a {@link ReadWriteFS}
 * The whole history of the journal is replayed to generate a set of operations.
 *
 * All operations are unsafe (i.e. no check)
 */
public class Journal {
    /**
     * The MD5 is computed at construction by reading a new stream, so the content is read in full
     * once.
     */
    public static class WrittenFile {
        public final RelFile file;
        public final String md5;
        public final transient FileContent content;
        private String tmpPath;

        public WrittenFile(RelFile file, FileContent fc) throws IOException {
            this.file = file;
            this.content = fc;
            try (InputStream is = fc.getAsNewStream()) {
                this.md5 = DigestUtils.md5Hex(is);
            }
        }

        /**
         * Turns slashes into underscores and appends the id. Paths longer than 50 characters keep
         * their first 25 and last 25 characters around a dot. For example, a 60-character path
         * with id 3 becomes the first 25 characters, ".", the last 25 characters and ".3".
         * Different long paths may shorten to the same text, so the id keeps the names distinct.
         */
        public void setTmpPath(int id) {
            final String fullPath = file.getFullPath().replace("/", "_");
            final String suffix = String.valueOf(id);
            if (fullPath == null) {
                this.tmpPath = suffix;
            } else {
                final int l = fullPath.length();
                if (l <= 50) {
                    this.tmpPath = fullPath + "." + suffix;
                } else {
                    int sub1Bound = 25;
                    // If the 25th character is a high surrogate, the cut moves one character right
                    // so its low surrogate stays with it.
                    if (Character.isHighSurrogate(fullPath.charAt(sub1Bound - 1))) {
                        sub1Bound++;
                    }
                    int sub2Bound = l - 25;
                    // If the tail would start on a low surrogate, the cut moves one character left
                    // so the pair is kept whole.
                    if (Character.isLowSurrogate(fullPath.charAt(sub2Bound))) {
                        sub2Bound--;
                    }
                    this.tmpPath = fullPath.substring(0, sub1Bound) + "." + fullPath.substring(sub2Bound, l) + "." + suffix;
                }
            }
        }
        public String getTmpPath() {
            return tmpPath;
        }
    }

    public List<RelFile> deletedFiles = new ArrayList<>();
    public List<RelFile> deletedDirectories = new ArrayList<>();
    public List<RelFile> createdDirectories = new ArrayList<>();
    private List<WrittenFile> writtenFiles = new ArrayList<>();
    /**
     * Goes up by one for each added file, so ids are unique within this journal.
     */
    private transient int nextId = 0;

    public boolean isEmpty() {
        return deletedFiles.isEmpty() && deletedDirectories.isEmpty() && createdDirectories.isEmpty() && writtenFiles.isEmpty();
    }

    /**
     * Collects the affected paths in an order different from replay. A path can appear more than
     * once.
     */
    public List<RelFile> toList() {
        List<RelFile> files = new ArrayList<>();
        files.addAll(deletedDirectories);
        files.addAll(createdDirectories);
        files.addAll(deletedFiles);
        for (WrittenFile wf : writtenFiles) {
            files.add(wf.file);
        }
        return files;
    }

    /**
     * Deletions run before creations and writes, so a path that was deleted and then recreated
     * ends up created. Directories are made before files are written because
     * writeContentUnsafeNoMkdir does not create parents.
     */
    @VisibleForTesting
    public void replay(ReadWriteFS fs) throws IOException {
        for (RelFile rf : deletedFiles) {
            fs.deleteFile(rf);
        }
        for (RelFile rf : deletedDirectories) {
            fs.deleteDirectory(rf);
        }
        for (RelFile rf : createdDirectories) {
            fs.makeDirectory(rf);
        }
        for (WrittenFile wf : writtenFiles) {
            fs.writeContentUnsafeNoMkdir(wf.file, wf.content);
        }
    }

    public Iterable<WrittenFile> getWrittenFiles() {
        return writtenFiles;
    }

    /**
     * Always add through this method, so each file gets its temporary name and a unique id.
     */
    public void addWrittenFile(final WrittenFile wf) {
        wf.setTmpPath(nextId);
        nextId++;
        writtenFiles.add(wf);
    }
}
