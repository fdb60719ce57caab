/*
 * Renders a JGit DiffEntry as unified-diff text and reduces that text to a GitModel.FileChange
 * holding the kept lines, a one-letter code per line, and counts of added and removed lines.
 * buildDiffEntry formats through the repository of git, then formatFileChange(byte[]) finds the
 * first hunk and passes that start line to formatFileChange(byte[], int), which filters and
 * counts.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;

public class DKUDiffFormatter {
    private Git git;
    /**
     * When set, formatFileChange only counts added and removed lines, adds nothing to c and sets s
     * to an empty string.
     */
    public boolean statsOnly;

    public DKUDiffFormatter(Git git) {
        this.git = git;
    }

    /**
     * Skips every header line before the first hunk (diff, index, mode, rename or copy, --- and +++
     * lines), so the output starts at the first hunk. A diff with no hunk keeps no lines.
     */
    public GitModel.FileChange formatFileChange(byte[] data) throws IOException {
        String[] lines = IOUtils.toString(data, "utf8").split("\\r?\\n");
        // Start lines are 1-based: a hunk header at index 4 gives start 5, which keeps that
        // header. With no hunk the start lies past the last line, so nothing is kept.
        int start = lines.length + 1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("@@")) {
                start = i + 1;
                break;
            }
        }
        return formatFileChange(data, start);
    }

    public GitModel.FileChange formatFileChange(byte[] data, int startAtLine) throws IOException {
        String formatted = IOUtils.toString(data, "utf8");

        GitModel.FileChange fc = new GitModel.FileChange();
        int lineIdx = 0;
        StringBuilder sb = new StringBuilder();
        for (String line : formatted.split("\\r?\\n")) {
            ++lineIdx;
            if (lineIdx < startAtLine)
                continue;
            if (line.startsWith("+++ /dev/null")) // Last part of deletions, should not be included
                continue;
            // Fires only when a caller passes exactly 5 and the fifth line begins with "+++ ",
            // dropping that line.
            if (startAtLine == 5 && lineIdx == 5 && line.startsWith("+++ ")) // Last header line of an addition
                continue;
            if (statsOnly) {
                if (line.startsWith("+")) {
                    fc.addedLines++;
                } else if (line.startsWith("-")) {
                    fc.removedLines++;
                }
            } else {
                fc.c.add(line);
                // Each kept line adds one code to s in step with c; the lines "@@ -1 +1 @@",
                // "-old", "+new" give HRA with one line added and one removed.
                if (line.startsWith("@")) {
                    sb.append('H');
                } else if (line.startsWith("+")) {
                    fc.addedLines++;
                    sb.append('A');
                } else if (line.startsWith("-")) {
                    fc.removedLines++;
                    sb.append('R');

                } else {
                    sb.append('C');
                }
            }
        }
        fc.s = sb.toString();

        return fc;
    }

    public GitModel.DKUDiffEntry buildDiffEntry(DiffEntry diffEntry, boolean nameOnly) throws IOException {
        GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
        out.changeType = diffEntry.getChangeType();
        out.oldPath = diffEntry.getOldPath();
        out.newPath = diffEntry.getNewPath();


        if (!nameOnly) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The repository is needed to read both sides' contents; with nameOnly this step is
            // skipped and fileChange is left unset.
            try(DiffFormatter formatter = new DiffFormatter(os)) {
                formatter.setRepository(this.git.getRepository());
                formatter.format(diffEntry);
            }
            out.fileChange = formatFileChange(os.toByteArray());
        }

        return out;
    }
}
