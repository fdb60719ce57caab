/*
 * Runs the command-line git in the wrapped repository's work tree and returns its output bytes.
 * executeGitCommand builds "git -c commit.gpgsign=false", adds symlink and hook overrides
 * controlled by two boolean app parameters that default to true, appends the caller's arguments
 * and sets author and committer variables from the given author.
 * execAndGetOutputWithErrorInException then runs the process and reports a failing exit whose
 * collected text contains "unknown option" as a git version too old for the minimum.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;

public class JGitWrapper {

    /**
     * Only quoted in the upgrade message when git rejects an option.
     */
    public static final String GIT_MINIMUM_VERSION = "v2.12.0";

    protected Git git;

    public JGitWrapper(Git git) {
        this.git = git;
    }

    protected byte[] executeGitCommand(GitModel.GitAuthor author, String... params) throws IOException, InterruptedException {

        logger.info("Running in " + git.getRepository().getWorkTree());

        // With both parameters at their default, params ("status", "--porcelain") become: git -c
        // commit.gpgsign=false -c core.symlinks=false -c core.hooksPath=/dev/null status
        // --porcelain.
        List<String> command = new ArrayList<>();
        command.add("git");

        command.add("-c");
        command.add("commit.gpgsign=false");

        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableSymlinksInGit", true)) {
            command.add("-c");
            command.add("core.symlinks=false");
        }
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableGitHooks", true)) {
            command.add("-c");
            command.add("core.hooksPath=/dev/null");
        }

        command.addAll(Arrays.asList(params));

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(git.getRepository().getWorkTree());

        // The author must not be null; a blank name or email leaves those variables unset, so the
        // process keeps whatever it inherits.
        if (StringUtils.isNotBlank(author.name)) {
            pb.environment().put("GIT_AUTHOR_NAME", author.name);
            pb.environment().put("GIT_COMMITTER_NAME", author.name);
        }
        if (StringUtils.isNotBlank(author.email)) {
            pb.environment().put("GIT_AUTHOR_EMAIL", author.email);
            pb.environment().put("GIT_COMMITTER_EMAIL", author.email);
        }

        return execAndGetOutputWithErrorInException(pb, "Git command failed");
    }

    public static byte[] execAndGetOutputWithErrorInException(ProcessBuilder pb, String message) throws IOException, InterruptedException {
        DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
        DKUtils.ErrorCollectingExecCompletionHandler completionHandler = new DKUtils.ErrorCollectingExecCompletionHandler(message) {
            @Override
            public void handle(int rv) throws IOException {
                // A zero exit returns silently; other non-zero exits fall through to the base
                // handler's own error.
                if (rv != 0) {
                    if (baos.toString(StandardCharsets.UTF_8.name()).contains("unknown option")) {
                        throw new IOException ("Current Git version is too old. Please upgrade Git to minimum " + GIT_MINIMUM_VERSION + ".");
                    }
                    super.handle(rv);
                }
            }
        };
        return DKUtils.execAndGetOutputWithErrorInException(pb, outputCollector, completionHandler);
    }

	protected static DKULogger logger = DKULogger.getLogger("dku.jgit");

}
