/*
 * Wraps a JGit handle with operations that touch only the local repository: config tweaks, diffs,
 * logs, reverts, merges, branch and tag listing, reset, clean, status and ahead/behind counts.
 * Most read paths resolve a revision string through the repository and parse it with a short-lived
 * RevWalk that try-with-resources closes. They then turn commits into DKULogEntry objects tagged
 * through getTagsByCommitId, which lists and parses every tag again on each call. Revert, merge
 * continuation and commit run the git command line through executeGitCommand instead of JGit. Tag
 * add and remove, clean, status and repository state run under a named lock keyed to this
 * repository; the other methods take no lock.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.git.BaseDiffBuilder;
import com.daltetra.dip.git.JGitLogBuilder;
import com.daltetra.dip.git.JGitLogBuilder.LogsUntil;
import com.daltetra.dip.git.ObjectSpecificDiffBuilder;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel.DKULog;
import com.daltetra.dip.transactions.git.GitModel.DKULogEntry;
import com.daltetra.dip.transactions.git.GitModel.FileChange;
import com.daltetra.dip.transactions.git.GitModel.GitAuthor;
import com.daltetra.dip.transactions.git.GitModel.GitRemote;
import com.daltetra.dip.transactions.git.GitModel.GitTag;
import com.daltetra.dip.transactions.git.GitModel.GitTrackingCount;
import com.daltetra.dip.transactions.git.GitModel.GitWorkingTreeStatus;
import com.daltetra.dip.transactions.git.GitModel.MultiCommitDiff;
import com.daltetra.dip.transactions.git.GitModel.SingleCommitObjectDiff;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.RemoteListCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TagCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.merge.MergeResult;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * Wrapper for git commands that only operate on local repository, so there is no interaction with git authentication.
 */
public class GitLocalCommands extends JGitWrapper {

  /**
   * @param git the JGit 'Git' object used to interact with the git repository.
   */
  public GitLocalCommands(Git git) {
    super(git);
  }

  /**
   * When the application parameter is on (it defaults to true), turns core.symlinks off in the
   * repository config. The config is saved only when the value actually changes, so repeated calls
   * leave the file alone.
   */
  public void disableSymlinksIfNeeded() throws IOException {
    if (DKUApp.getParams().getBoolParam("dku.core.fs.disableSymlinksInGit", true)) {
      StoredConfig config = git.getRepository().getConfig();
      // An unset core.symlinks reads as true here, so a repository with no explicit setting still
      // gets the false value written.
      if (config.getBoolean("core", null, "symlinks", true)) {
        config.setBoolean("core", null, "symlinks", false);
        config.save();
      }
    }
  }

  /**
   * When the parameter is on (default true), points core.hooksPath at /dev/null so no hooks
   * directory is used. The config is saved only if the current value differs.
   */
  public void disableHooksIfNeeded() throws IOException {
    if (DKUApp.getParams().getBoolParam("dku.core.fs.disableGitHooks", true)) {
      StoredConfig config = git.getRepository().getConfig();
      if (!"/dev/null".equals(config.getString("core", null, "hooksPath"))) {
        config.setString("core", null, "hooksPath", "/dev/null");
        config.save();
      }
    }
  }

  /** Diff 2 versions of an object, both passed as strings */
  public FileChange getStringDiff(String base, String target) throws IOException {
    return new BaseDiffBuilder(git).diffStrings(base, target);
  }

  /** Returns true if this commit can be reverted. */
  public static boolean isRevertable(RevCommit commit) {
    // A root commit has no parent to diff against, so it is the only kind rejected here; merge
    // commits pass this check and are refused later in revertSingleCommit.
    return commit.getParentCount() > 0;
  }

  /**
   * Builds the view of one commit: its log entry with tags, whether it can be reverted, and its
   * file diffs. computeStats runs last because it needs diffEntries to be filled in.
   */
  public SingleCommitObjectDiff singleCommitDiff(String commitId) throws IOException, GitAPIException {
    SingleCommitObjectDiff ret = new SingleCommitObjectDiff();
    ObjectId commit = git.getRepository().resolve(commitId);
    try (RevWalk revWalk = new RevWalk(git.getRepository())) {
      RevCommit revCommit = revWalk.parseCommit(commit);
      ret.commit = DKULogEntry.fromCommit(revCommit, getTagsByCommitId());
      ret.isRevertable = isRevertable(revCommit);
      BaseDiffBuilder diffBuilder = new BaseDiffBuilder(git);
      ret.diffEntries = diffBuilder.diffSingleCommit(null, revCommit);

      ret.computeStats();
    }
    return ret;
  }

  /**
   * Compute the git log for the object(s), starting from the given commit
   * @param paths paths to limit the log
   * @param since where to start the log, null for beginning of repository
   * @param count the maximum number of logs to retrieve
   * @return a {@link DKULog} containing the appropriate commits, and, if appropriate, the next provided history to display
   */
  public DKULog getLog(List<String> paths, String since, int count) throws IOException, GitAPIException {
    // Pages through history by asking the builder for one entry more than count. If that extra
    // entry comes back, its id becomes nextCommit, the cursor for the next page. A blank since and
    // a since that does not resolve both reach the builder as null.
    DKULog log = new DKULog();
    logger.info("Get git log for paths " + paths);

    ObjectId sinceCommit = StringUtils.isNotBlank(since) ? git.getRepository().resolve(since) : null;
    JGitLogBuilder le = new JGitLogBuilder(git, getTagsByCommitId());
    log.logEntries = le.build(sinceCommit, count + 1, paths);

    // Example with count 20: the builder returns 21 entries, so entry 20 becomes nextCommit and is
    // removed, leaving 20. If only 15 come back, nextCommit stays unset. The isEmpty guard stops
    // get(count) from running on an empty list when count is -1.
    if (!log.logEntries.isEmpty() && log.logEntries.size() == count + 1) {
      log.nextCommit = log.logEntries.get(count).commitId;
      log.logEntries.remove(count);
    }

    return log;
  }

  /**
   * Compute the git log for the object(s), in between the two given versions.
   * 
   * @param path path to limit the log to
   * @param from where to start the log, can't be null
   * @param to where to stop the log, can't be null
   * @return a {@link DKULog} containing the appropriate commits
   */
  public DKULog getLog(String path, String from, String to) throws IOException, GitAPIException {
    // Unlike the paged variant, both ends are required. A blank ref and a ref that does not
    // resolve both end as null and raise the same RefNotFoundException.
    DKULog log = new DKULog();
    logger.info("Get git log for path " + path);

    ObjectId fromCommit = StringUtils.isNotBlank(from) ? git.getRepository().resolve(from) : null;
    ObjectId toCommit = StringUtils.isNotBlank(to) ? git.getRepository().resolve(to) : null;
    if (fromCommit == null) {
      throw new RefNotFoundException("Could not resolved commit from '" + from + "'");
    }
    if (toCommit == null) {
      throw new RefNotFoundException("Could not resolved commit to '" + to + "'");
    }
    JGitLogBuilder le = new JGitLogBuilder(git, getTagsByCommitId());
    log.logEntries = le.build(fromCommit, toCommit, path);
    return log;
  }

  /**
   * Any non-blank reference or since that fails to resolve returns a log with no entries set,
   * instead of falling back to null. Blank values reach the builder as null. Paging uses the same
   * count+1 cursor as getLog.
   */
  public DKULog getLogSince(List<String> paths, String reference, String since, int count)
    throws IOException, GitAPIException {
    DKULog log = new DKULog();
    logger.info("Get git log since " + since);

    ObjectId referenceCommit = null;
    if (StringUtils.isNotBlank(reference)) {
      referenceCommit = git.getRepository().resolve(reference);
      if (referenceCommit == null) {
        return log;
      }
    }

    ObjectId sinceCommit = null;
    if (StringUtils.isNotBlank(since)) {
      sinceCommit = git.getRepository().resolve(since);
      if (sinceCommit == null) {
        return log;
      }
    }

    JGitLogBuilder logBuilder = new JGitLogBuilder(git, getTagsByCommitId());
    log.logEntries = logBuilder.buildSince(referenceCommit, sinceCommit, count + 1, paths);

    if (!log.logEntries.isEmpty() && log.logEntries.size() == count + 1) {
      log.nextCommit = log.logEntries.get(count).commitId;
      log.logEntries.remove(count);
    }

    return log;
  }

  /**
   * Resolves refs the same way as getLogSince, but passes count unchanged and builds no
   * nextCommit. countUntil comes straight from the builder's result.
   */
  public DKULog getLogUntil(List<String> paths, String reference, String until, int count)
    throws IOException, GitAPIException {
    DKULog log = new DKULog();
    logger.info("Get git log until " + until);

    ObjectId referenceCommit = null;
    if (StringUtils.isNotBlank(reference)) {
      referenceCommit = git.getRepository().resolve(reference);
      if (referenceCommit == null) {
        return log;
      }
    }

    ObjectId untilCommit = null;
    if (StringUtils.isNotBlank(until)) {
      untilCommit = git.getRepository().resolve(until);
      if (untilCommit == null) {
        return log;
      }
    }

    JGitLogBuilder logBuilder = new JGitLogBuilder(git, getTagsByCommitId());
    LogsUntil logsUntil = logBuilder.buildUntil(referenceCommit, untilCommit, count, paths);
    log.logEntries = logsUntil.logEntries;
    log.countUntil = logsUntil.countUntil;
    return log;
  }

  /**
   * Resolves the same revision twice: as a commit for the header entry, and peeled with ^{tree} to
   * its root tree, which is the only object the diff builder receives.
   */
  public MultiCommitDiff diff(String to, TreeFilter tf, boolean nameOnly) throws IOException, GitAPIException {
    MultiCommitDiff diff = new MultiCommitDiff();
    ObjectId toCommit = git.getRepository().resolve(to);
    ObjectId toTree = git.getRepository().resolve(to + "^{tree}");

    try (RevWalk revWalk = new RevWalk(git.getRepository())) {
      Map<String, Set<GitTag>> tagsByCommitId = getTagsByCommitId();
      diff.commitTo = DKULogEntry.fromCommit(revWalk.parseCommit(toCommit), tagsByCommitId);
      logger.infoV("Getting `git diff %s` toCommit=%s toTree=%s", to, toCommit, toTree);
      ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
      diff.diffEntries = diffBuilder.diffObjectTrees(tf, toTree, nameOnly);
      diff.computeStats();
    }
    return diff;
  }

  /**
   * Two-sided diff. Both revisions are peeled to commits for the header entries and to trees for
   * the comparison. One tag map is fetched and shared by both entries, so the tags are listed only
   * once.
   */
  public MultiCommitDiff diff(String from, String to, TreeFilter tf, boolean nameOnly) throws IOException, GitAPIException {
    MultiCommitDiff diff = new MultiCommitDiff();
    ObjectId fromCommit = git.getRepository().resolve(from);
    ObjectId toCommit = git.getRepository().resolve(to);
    ObjectId fromTree = git.getRepository().resolve(from + "^{tree}");
    ObjectId toTree = git.getRepository().resolve(to + "^{tree}");

    try (RevWalk revWalk = new RevWalk(git.getRepository())) {
      Map<String, Set<GitTag>> tagsByCommitId = getTagsByCommitId();
      diff.commitFrom = DKULogEntry.fromCommit((revWalk.parseCommit(fromCommit)), tagsByCommitId);
      diff.commitTo = DKULogEntry.fromCommit((revWalk.parseCommit(toCommit)), tagsByCommitId);
      logger.infoV("Getting diff (%s..%s) fromCommit=%s toCommit=%s fromTree=%s toTree=%s", from, to, fromCommit, toCommit, fromTree, toTree);
      ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
      diff.diffEntries = diffBuilder.diffObjectTrees(tf, fromTree, toTree, nameOnly);
      diff.computeStats();
    }
    return diff;
  }

  /**
   * With the MERGE_BASE filter and both commits marked as starts, the walk yields their common
   * ancestors. Only the first one yielded is returned. If the histories share no ancestor, next()
   * gives null and so does the method.
   */
  public String mergeBase(String from, String to) throws IOException, GitAPIException {
    try (RevWalk revWalk = new RevWalk(git.getRepository())) {
      RevCommit commitA = revWalk.parseCommit(git.getRepository().resolve(from));
      RevCommit commitB = revWalk.parseCommit(git.getRepository().resolve(to));
      revWalk.setRevFilter(RevFilter.MERGE_BASE);
      revWalk.markStart(commitA);
      revWalk.markStart(commitB);
      Map<String, Set<GitTag>> tagsByCommitId = getTagsByCommitId();
      RevCommit commit = revWalk.next();
      if (commit != null) {
        return DKULogEntry.fromCommit(commit, tagsByCommitId).commitId;
      }
    }
    return null;
  }

  /**
   * Compares the working copy as filtered by tf. No commit headers are set on the result, only the
   * entries and their stats.
   */
  public MultiCommitDiff workingCopyDiff(TreeFilter tf) throws IOException {
    MultiCommitDiff diff = new MultiCommitDiff();
    ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
    diff.diffEntries = diffBuilder.diffWorkingCopy(tf);
    diff.computeStats();
    return diff;
  }

  /**
   * Adding paths makes the JGit checkout restore just those files from the start point into the
   * index and working tree. It does not switch branches.
   */
  public void checkout(String hash, List<String> paths) throws GitAPIException {
    CheckoutCommand  command = git.checkout();
    command.setStartPoint(hash);
    for (String path : paths){
      command.addPath(path);
    }
    command.call();
  }

  /**
   * Returns the ref's object id as stored. For an annotated tag this is the tag object's id, not
   * the commit's; getCommitHashFromRef below gives the commit.
   */
  public String getHashOf(String ref) throws IOException {
    return git.getRepository().findRef(ref).getObjectId().getName();
  }

  /**
   * RevWalk.parseCommit peels annotated tags, so a tag ref yields the id of the commit it points
   * to.
   */
  public String getCommitHashFromRef(String ref) throws IOException {
    try (RevWalk walk = new RevWalk(git.getRepository())) {
      RevCommit commit = walk.parseCommit(git.getRepository().findRef(ref).getObjectId());

      return commit.getName();
    }
  }

  /** First, perform a check using JGit to determine whether the revert would cause a conflict. */
  public InfoMessages revertSingleCommit(GitAuthor author, String hash) throws IOException, InterruptedException {
    InfoMessages ret = new InfoMessages();

    try (RevWalk revWalk = new RevWalk(git.getRepository())) {
      RevCommit revCommit = revWalk.parseCommit(git.getRepository().resolve(hash));
      if (!isRevertable(revCommit)) {
        throw new IllegalArgumentException("You can't revert this commit");
      }
      RevCommit parentCommit = revCommit.getParent(0);
      // Parents handed back by getParent may not be parsed yet; parsing their headers loads the
      // tree reference before the merge uses them.
      revWalk.parseHeaders(parentCommit);
      RevCommit headCommit = revWalk.parseCommit(git.getRepository().resolve(Constants.HEAD));
      logger.info("Evaluating merge of " + revCommit + " into " + headCommit);

      // The second argument makes the merger work in memory. The working tree iterator lets it see
      // uncommitted local edits that the merge would touch.
      ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(git.getRepository(), true);
      merger.setWorkingTreeIterator(new FileTreeIterator(git.getRepository()));
      merger.setBase(revCommit.getTree());
      // Base is the reverted commit and theirs is its parent, so the merge applies that commit in
      // reverse onto HEAD. Example: if the commit changed a line from A to B and HEAD still has B,
      // the result is A. If HEAD has since changed B to C, both sides changed that line and it
      // conflicts.
      boolean ok = merger.merge(headCommit, parentCommit);

      if (!ok) {
        if (merger.failed()) {
          // not expected to happen with in-core mergers
          throw new IllegalStateException("Should not happen with in-core mergers");
        }
        // Each conflicting path adds its own fatal message, so the caller can list every file that
        // blocks the revert.
        for (Map.Entry<String, MergeResult<?>> e : merger.getMergeResults().entrySet()) {
          if (e.getValue().containsConflicts()) {
            ret.withFatal(GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, "Conflict in " + e.getKey());
          }
        }
      }
    }
    logger.info("Revert check result: " + JSON.log(ret));

    // Now verify if the commit is a merge commit
    logger.info("Verify if the commit is a merge commit");
    // isMergeCommit resolves the hash again on its own, so an unknown hash here raises
    // IllegalArgumentException. The merge prediction above used only the first parent of such a
    // commit.
    if (isMergeCommit(hash)) {
      ret.withFatal(GitCodes.ERR_GIT_REVERT_FAILED_MERGE_COMMIT, "Commit '" + hash + "' is a merge commit");
    }

    if (!ret.anyFatal()) {
      try {
        // --no-commit leaves the reverted changes staged for a later commit call, and the resolve
        // strategy matches the one used for the in-memory prediction.
        executeGitCommand(author, "revert", "--no-commit", "--strategy=resolve", hash);
      } catch (Throwable e) {
        logger.error("Single commit revert failed, aborting:" + ExceptionUtils.getMessageWithCauses(e));
        executeGitCommand(author, "revert", "--abort");
        ret.withFatal(GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, ExceptionUtils.getMessageWithCauses(e));
      }
    }

    return ret;
  }

  /**
   * True when the commit has more than one parent. An unresolvable hash raises
   * IllegalArgumentException instead of returning false.
   */
  public boolean isMergeCommit(String commitHash) throws IOException {
    try (RevWalk revWalk = new RevWalk(git.getRepository())) {
      ObjectId commitId = git.getRepository().resolve(commitHash);
      // Check if the commit exists
      if (commitId == null) {
        throw new IllegalArgumentException("Commit " + commitHash + " not found");
      }
      RevCommit commit = revWalk.parseCommit(commitId);
      return commit.getParentCount() > 1;
    }
  }

  /**
   * The range hash..HEAD covers every commit reachable from HEAD but not from hash. Each one is
   * reverted into the index without committing, which brings the content back to that revision. On
   * failure the revert is aborted and the original error is rethrown.
   */
  public void revertToRevision(GitAuthor author, String hash) throws IOException, InterruptedException {
    logger.info("Reverting to revision " + hash);

    try {
      executeGitCommand(author, "revert", "--no-commit", hash + "..HEAD");
    } catch (Throwable e) {
      logger.error("Revert to revision failed, aborting:" + ExceptionUtils.getMessageWithCauses(e));
      executeGitCommand(author, "revert", "--abort");
      throw e;
    }
  }

  /**
   * Makes sure MERGE_MSG in the git directory holds a message before continuing. It is written
   * with the default when it is missing, or when it is empty or whitespace only after trimming.
   * The bytes use the platform default charset.
   */
  public void mergeContinue(GitAuthor author, String defaultCommitMessage) throws IOException, InterruptedException {
    File gitDir = git.getRepository().getDirectory();
    String mergeMsgPath = gitDir.getAbsolutePath() + "/MERGE_MSG";
    File mergeMsgFile = new File(mergeMsgPath);
    Path path = Paths.get(mergeMsgPath);
    if (mergeMsgFile.exists()) {
      String commitMessage = new String(Files.readAllBytes(path)).trim();
      if (commitMessage.isEmpty())
        Files.write(path, defaultCommitMessage.getBytes());
    }
    else {
      Files.write(path, defaultCommitMessage.getBytes());
    }

    // Setting core.editor to true makes git's editor step exit at once, so the message in
    // MERGE_MSG is used as is and nothing waits for input.
    executeGitCommand(author, "-c", "core.editor=true", "merge", "--continue");
  }

  public void commit(GitAuthor author, String message) throws IOException, InterruptedException {
    executeGitCommand(author, "commit", "-m", message);
  }

  /**
   * Stages the given file pattern through JGit rather than the command line.
   */
  public void addFile(String file) throws GitAPIException {
    git.add().addFilepattern(file).call();
  }

  /** Lists all git remotes, with name and url (no support for multiple URLs for the same remote for now) */
  public List<GitRemote> listRemotes() throws GitAPIException {
    List<GitRemote> ret = new ArrayList<>();

    RemoteListCommand command = git.remoteList();
    for (RemoteConfig config : command.call()) {
      GitRemote grm = new GitRemote();
      grm.name = config.getName();
      grm.url = getProperURL(config);
      ret.add(grm);
    }
    return ret;
  }

  /** Returns true iff an http(s) remote has user info set in its URL. */
  public boolean hasRemoteWithAuth() throws GitAPIException, URISyntaxException {
    for (GitRemote remote : listRemotes()) {
      if (remote.url != null && remote.url.toLowerCase().startsWith("http")) {
        URIBuilder uri = new URIBuilder(remote.url);
        String userInfo = uri.getUserInfo();
        if (StringUtils.isNotEmpty(userInfo)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Get url from full config. No support for push vs fetch for the moment */
  private String getProperURL(RemoteConfig config) {
    // The list's first URI is the only one used.
    return config.getURIs().get(0).toString();
  }

  /** Lists the local branches (and the currently checked-out branch) */
  public List<String> listLocalBranches() throws GitAPIException {
    // Names are shortened, so refs/heads/dev is returned as dev.
    List<String> ret = new ArrayList<>();
    ListBranchCommand command = git.branchList();
    for (Ref ref : command.call()) {
      ret.add(shortenRefName(ref.getName()));
    }
    return ret;
  }

  /**
   * Compute the number of commits between the current branch and its tracking branch (if it exists)
   * @return {@link GitTrackingCount} containing the number of commits ahead and behind the tracking branch
   */
  public GitTrackingCount getGitTrackingCount() throws IOException {
    // The short branch name from HEAD is looked up for a tracking config. When the status is null,
    // both counts keep the defaults GitTrackingCount starts with.
    BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(git.getRepository(), git.getRepository().getBranch());
    GitTrackingCount gitTrackingCount = new GitTrackingCount();
    if (trackingStatus != null) { // null if there is no tracking branch or it is not found
      gitTrackingCount.ahead = trackingStatus.getAheadCount();
      gitTrackingCount.behind = trackingStatus.getBehindCount();
    }
    return gitTrackingCount;
  }

  /** Lists the remote branches */
  public List<String> listRemoteBranches(boolean shortenRemoteNames) throws GitAPIException {
    // With shortenRemoteNames, the remote's name is stripped too: refs/remotes/origin/dev gives
    // dev instead of origin/dev.
    List<String> ret = new ArrayList<>();
    ListBranchCommand command = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE);
    for (Ref ref : command.call()) {
      ret.add(shortenRemoteNames ? shortenRemoteBranchName(ref.getName()) : shortenRefName(ref.getName()));
    }
    return ret;
  }

  /** Retrieve the current branch name (set in <code>.git/HEAD</code>) */
  public String getCurrentBranch() throws IOException {
    return git.getRepository().getBranch();
  }

  public void deleteLocalBranch(String branchName, boolean forceDelete) throws GitAPIException {
    // Deletes refs/heads/<branchName>. forceDelete lets JGit delete a branch that is not merged.
    Preconditions.checkNotNull(branchName);
    deleteBranchCommand("refs", "heads", branchName).setForce(forceDelete).call();
  }

  public void deleteRemoteBranch(@Nullable String remoteName, String branchName, boolean forceDelete) throws GitAPIException {
    Preconditions.checkNotNull(branchName);
    // A blank remote falls back to JGit's default remote name. This deletes only the local
    // remote-tracking ref, refs/remotes/<remote>/<branch>; nothing is sent to the remote.
    String remoteOrigin = StringUtils.defaultIfBlank(remoteName, Constants.DEFAULT_REMOTE_NAME);

    deleteBranchCommand("refs", "remotes", remoteOrigin, branchName).setForce(forceDelete).call();
  }

  /**
   * Joins the parts with slashes, so ("refs", "heads", "dev") becomes refs/heads/dev.
   */
  private DeleteBranchCommand deleteBranchCommand(String... path) {
    return git.branchDelete().setBranchNames(Joiner.on("/").join(path));
  }

  /** Retrieve the tracking branch for the current branch */
  public String getRemoteTrackingBranch() throws IOException {
    // Null when the current branch has no tracking configuration or its tracking ref is missing.
    BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(git.getRepository(), git.getRepository().getBranch());
    return trackingStatus == null ? null : trackingStatus.getRemoteTrackingBranch();
  }

  /**
   * Reset the local branch to <pre>ref</pre>
   * @throws CodedException
   */
  public void hardResetTo(String ref) throws CodedException {
    try {
      // A hard reset moves the current branch and overwrites both index and working tree, so
      // uncommitted tracked changes are lost. Untracked files are kept; cleanUntrackedFiles
      // removes them.
      git.reset().setMode(ResetCommand.ResetType.HARD).setRef(ref).call();
    } catch (GitAPIException ex) {
      throw new CodedException(GitCodes.ERR_GIT_RESET_FAILED, "Could not reset local repository to reference '" + ref + "'", ex);
    }
  }

  /**
   * Cleans the local branch of all untracked files and directories.
   */
  public void cleanUntrackedFiles() throws CodedException {
    try {
      // Unlike clean(), this also removes untracked directories and runs without the repository
      // lock.
      git.clean().setCleanDirectories(true).setForce(true).call();
    } catch (GitAPIException ex) {
      throw new CodedException(GitCodes.ERR_GIT_CLEAN_FAILED, "Could not clean untracked files and directories", ex);
    }
  }

  public static String shortenRefName(String name) {
    // Null-safe wrapper. The JGit helper strips the refs/heads/, refs/tags/ or refs/remotes/
    // prefix.
    return name != null ? Repository.shortenRefName(name) : null;
  }

  public String shortenRemoteBranchName(String name) {
    return name != null ? git.getRepository().shortenRemoteBranchName(name) : null;
  }

  /**
   * parseAny does not peel. An annotated tag gives a RevTag and a lightweight tag gives the commit
   * it points to. A tag on a tree or blob yields null, and every caller drops those.
   */
  private GitTag newGitTagOrNull(RevWalk walk, Ref tagRef) throws IOException {
    RevObject obj = walk.parseAny(tagRef.getObjectId());
    if (obj instanceof RevTag) {
      return new GitTag((RevTag) obj);
    } else if (obj instanceof RevCommit) {
      return new GitTag(tagRef, (RevCommit) obj);
    } else {
      return null;
    }
  }

  /**
   * Lists every tag ref and keeps those that point at a tag object or a commit, sharing one walk
   * for all parsing.
   */
  public Set<GitTag> getTags() throws GitAPIException, IOException {
    List<Ref> tagRefs = git.tagList().call();
    try (RevWalk walk = new RevWalk(git.getRepository())) {
      Set<GitTag> tags = new HashSet<>();
      for (Ref tagRef : tagRefs) {
        GitTag gitTag = newGitTagOrNull(walk, tagRef);
        if (gitTag != null) {
          tags.add(gitTag);
        }
      }
      return tags;
    }
  }

  /**
   * Both predicates must accept a tag for it to be kept. Null names and messages are passed as
   * empty strings, so a lightweight tag is tested with an empty message.
   */
  public Set<GitTag> getFilteredTags(Predicate<String> nameFilter, Predicate<String> messageFilter) throws GitAPIException, IOException {
    List<Ref> tagRefs = git.tagList().call();
    try (RevWalk walk = new RevWalk(git.getRepository())) {
      Set<GitTag> tags = new HashSet<>();
      for (Ref tagRef : tagRefs) {
        GitTag tag = newGitTagOrNull(walk, tagRef);
        if (tag != null) {
          if (nameFilter.apply(StringUtils.defaultIfEmpty(tag.name, ""))
              && messageFilter.apply(StringUtils.defaultIfEmpty(tag.annotations != null ? tag.annotations.message : "", ""))) {
            tags.add(tag);
          }
        }
      }
      return tags;
    }
  }

  /**
   * Groups all tags by the commit they point to. Example: two tags on commit abc give the key abc
   * mapped to a set holding both. Each call lists and parses every tag again.
   */
  public Map<String, Set<GitTag>> getTagsByCommitId() throws GitAPIException, IOException {
    return getTags().stream().collect(Collectors.groupingBy(ref -> ref.commitId, Collectors.mapping(ref -> ref, Collectors.toSet())));
  }

  /**
   * With HEAD as the only ref tested, the result is non-empty exactly when the tag's commit is
   * HEAD or one of its ancestors.
   */
  public boolean canReachFromHead(GitTag tag) throws MissingObjectException, IncorrectObjectTypeException, IOException {
    try (RevWalk walk = new RevWalk(git.getRepository())) {
      Ref head = git.getRepository().findRef(Constants.HEAD);
      List<Ref> tested = new ArrayList<>();
      tested.add(head);
      ObjectId commit = git.getRepository().resolve(tag.commitId);
      return !RevWalkUtils.findBranchesReachableFrom(walk.parseCommit(commit), walk, tested).isEmpty();
    }
  }

  /**
   * Runs under the repository lock. A blank reference leaves the target to TagCommand's default;
   * otherwise the reference is resolved and parsed to a commit first. The message is set only when
   * non-blank.
   */
  public void addTag(GitAuthor author, String name, String message, String reference) throws IOException, GitAPIException {
    String lockName = JGitManager.getRepositoryLockName(git);
    try(AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
      TagCommand tag = git.tag();

      if (StringUtils.isNotBlank(reference)) {
        ObjectId commit = git.getRepository().resolve(reference);
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
          RevCommit revCommit = revWalk.parseCommit(commit);
          tag.setObjectId(revCommit);
        }
      }
      tag.setName(name);
      // An empty email falls back to the author's name, so the tagger identity always has both
      // parts filled.
      tag.setTagger(new PersonIdent(author.name, StringUtils.defaultIfEmpty(author.email, author.name)));
      if (StringUtils.isNotBlank(message)) {
        tag.setMessage(message);
      }
      tag.call();
    }
  }

  /**
   * Deletes the tag by name under the repository lock.
   */
  public void removeTag(String name) throws GitAPIException {
    String lockName = JGitManager.getRepositoryLockName(git);
    try(AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
      git.tagDelete().setTags(name).call();
    }
  }

  /**
   * Uses CleanCommand's defaults under the repository lock; cleanUntrackedFiles sets its own
   * options and takes no lock.
   */
  public void clean() throws GitAPIException {
    String lockName = JGitManager.getRepositoryLockName(git);
    try(AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
      git.clean().call();
    }
  }

  /**
   * Returns the first matching tag in the order the tag listing yields it, not the most recent by
   * date.
   */
  public GitTag findLastTag(Predicate<GitTag> tagFilter) throws GitAPIException, IOException {
    List<Ref> tagRefs = git.tagList().call();
    try (RevWalk walk = new RevWalk(git.getRepository())) {
      for (Ref tagRef : tagRefs) {
        GitTag gitTag = newGitTagOrNull(walk, tagRef);
        if ((gitTag != null) && tagFilter.apply(gitTag)) {
          return gitTag;
        }
      }
      return null;
    }
  }

  /**
   * Walks history from hash and stops at the first commit carrying a tag that matches. A tag that
   * fails to parse is skipped because its IOException is swallowed.
   */
  public GitTag findLastTag(String hash, Predicate<GitTag> tagFilter) throws GitAPIException, IOException {
    try (RevWalk walk = new RevWalk(git.getRepository())) {
      RevCommit commit = walk.parseCommit(git.getRepository().resolve(hash));
      Map<String, List<GitTag>> tagRefsByCommitId = git.tagList().call().stream()
          .map(t -> {
              try {
                return newGitTagOrNull(walk, t);
              } catch (IOException e) {
                // ignore
                return null;
              }})
          .filter(Objects::nonNull)
          .collect(Collectors.groupingBy(tag -> tag.commitId, Collectors.toList()));

      walk.markStart(commit);
      // Iteration follows RevWalk's default order starting from the marked commit, so nearer
      // commits are usually checked before older ones.
      for (RevCommit currentCommit : walk) {
        if (tagRefsByCommitId.containsKey(currentCommit.getName())) {
          // Among matching tags on the same commit, the newest annotation timestamp comes first.
          // Lightweight tags count as 0 and sort last. Example: timestamps 100 and 200 plus one
          // lightweight tag sort as 200, 100, lightweight, so the 200 tag is returned.
          List<GitTag> gitTags = tagRefsByCommitId.get(currentCommit.getName()).stream()
              .filter(gitTag -> gitTag != null && tagFilter.apply(gitTag))
              .sorted((t1, t2) -> Long.compare(t2.annotations != null ? t2.annotations.timestamp : 0, t1.annotations != null ? t1.annotations.timestamp : 0))
              .collect(Collectors.toList());
          if (!gitTags.isEmpty()) {
            logger.infoV("Found tags for commit %s: %s. Selecting the most recent: %s",
                currentCommit.getName(),
                gitTags.stream().map(t -> t.name).collect(Collectors.joining(", ")),
                gitTags.get(0).name
            );
            return gitTags.get(0);
          }
        }
      }
      return null;
    }
  }

  /**
   * Takes the repository lock while JGit computes status, then copies its flags and path sets into
   * the model.
   */
  public GitWorkingTreeStatus getStatus() throws GitAPIException {
    String lockName = JGitManager.getRepositoryLockName(git);
    try(AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
      Status status = git.status().call();
      GitWorkingTreeStatus wtStatus = new GitWorkingTreeStatus();
      wtStatus.hasUncommittedChanges = status.hasUncommittedChanges();
      wtStatus.clean = status.isClean();
      wtStatus.added = status.getAdded();
      wtStatus.changed = status.getChanged();
      wtStatus.removed = status.getRemoved();
      wtStatus.missing = status.getMissing();
      wtStatus.modified = status.getModified();
      wtStatus.conflicting = status.getConflicting();
      wtStatus.untracked = status.getUntracked();
      wtStatus.untrackedFolders = status.getUntrackedFolders();
      return wtStatus;
    }
  }

  /**
   * Reads the repository state, such as merging or reverting, under the same lock as status.
   */
  public RepositoryState getRepositoryStatus() {
    String lockName = JGitManager.getRepositoryLockName(git);
    try(AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
      return git.getRepository().getRepositoryState();
    }
  }

  /**
   * Counts commits with two walks. Ahead is the number reachable from local but not remote, and
   * behind is the reverse. Example: three local commits and one remote commit since their common
   * ancestor give ahead 3 and behind 1.
   */
  public GitTrackingCount computeAheadBehindWithRemote(String localRef, String remoteRef) throws IOException {
    Repository repo = git.getRepository();
    ObjectId local = repo.resolve(localRef);
    ObjectId remote = repo.resolve(remoteRef);
    if (local != null && remote != null) {
      GitTrackingCount count = new GitTrackingCount();
      count.ahead = 0;
      count.behind = 0;

      try (RevWalk walk = new RevWalk(repo)) {
        walk.markStart(walk.parseCommit(local));
        walk.markUninteresting(walk.parseCommit(remote));

        for (RevCommit commit : walk) {
          count.ahead++;
        }

        // reset clears the start and uninteresting marks from the first walk; without it, those
        // flags would change what the second count sees.
        walk.reset();
        walk.markStart(walk.parseCommit(remote));
        walk.markUninteresting(walk.parseCommit(local));

        for (RevCommit commit : walk) {
          count.behind++;
        }
      }
      return count;
    }
    // Reached when either ref fails to resolve; both names go into the message because the code
    // does not record which one failed.
    throw new IllegalArgumentException("One of the refs could not be resolved: " + localRef + ", " + remoteRef);
  }
}
