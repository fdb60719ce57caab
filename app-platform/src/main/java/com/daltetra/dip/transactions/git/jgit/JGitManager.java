/*
 * Base class that creates or opens JGit repositories and commits file sets to them; subclasses
 * supply the global and per-namespace Git handles. initRepository takes a named lock on the
 * repository path, then initRepositoryNoLock inits a non-bare repository when no .git directory
 * exists, commits a generated .gitignore, and passes every repository it returns through
 * GitLocalCommands for its symlink and hook checks. Commits go through basicCommitChanges for an
 * explicit RelFile list or basicCommitPatterns for path patterns; both turn JGit failures into a
 * CodedIOException carrying the commit-failed code.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.fs.ProtectedFiles;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.NamedLock;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.revwalk.RevCommit;

public abstract class JGitManager implements IGitManager {
	protected File root;

	/**
	 * Written into the .gitignore of a new repository; SingleRepositoryGitManager also passes it
	 * to both commit helpers.
	 */
	protected ProtectedFiles gitProtectedFiles = ProtectedFiles.GIT_PROTECTED_FILES;

	/**
	 * Appended after the protected paths in a new .gitignore, one per line.
	 */
	private final String[] otherGitignored = { "*.pyc", ".coverage", ".htmlcov", ".DS_Store", ".idea" };

	public abstract Git getGlobalGit();
	public abstract SubGit getSubGit(String namespace) throws IOException;
	public abstract void invalidateSubGit(String namespace);

	/**
	 * A null, empty or whitespace-only namespace selects the global repository; any other value
	 * goes through getSubGit, which may throw IOException.
	 */
	Git getGit(String namespace) throws IOException {
		if (StringUtils.isBlank(namespace)) return getGlobalGit();
		return getSubGit(namespace).git;
	}

	public File getRoot() {
		return root;
	}

	public static class SubGit {
		public final Git git;
		public final String pathPrefix;

		public SubGit(Git git, String prefix) {
			this.git = git;
			this.pathPrefix = prefix;
		}
	}

	protected static final Logger logger = Logger.getLogger("dku.jgit");

	/**
	 * For example "/data/repo" gives the lock name "git:/data/repo", so callers using the same
	 * path string share one lock.
	 */
	public static String getRepositoryLockName(String path) {
		return "git:" + path;
	}

	public static String getRepositoryLockName(Git git) {
		String path = git.getRepository().getDirectory().getAbsolutePath();
		return getRepositoryLockName(path);
	}

	protected Git initRepository(File repositoryRoot, @Nullable GitModel.GitAuthor gitAuthor) throws IOException {
		String lockName = getRepositoryLockName(repositoryRoot.getAbsolutePath());
		// The lock is held for the whole init and released by try-with-resources even when init
		// throws, so two callers on one path cannot both create the repository.
		try (AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
			return initRepositoryNoLock(repositoryRoot, gitAuthor);
		}
	}

	/**
	 * Null or blank leaves the initial branch to JGit's default; subclasses override to set one.
	 */
	String getDefaultBranch() {
		return null;
	}

	protected Git initRepositoryNoLock(File repositoryRoot, @Nullable GitModel.GitAuthor gitAuthor) throws IOException {
		Git git;
		// The repository counts as existing only if .git is a directory; a .git file does not
		// count.
		if (!new File(repositoryRoot, ".git").isDirectory()) {
			// Create repository
			try {
				InitCommand gitInitCommand = Git.init().setBare(false).setDirectory(repositoryRoot);
				String defaultBaseBranch = getDefaultBranch();
				if (StringUtils.isNotBlank(defaultBaseBranch)) {
					gitInitCommand.setInitialBranch(defaultBaseBranch);
				}
				gitInitCommand.call();
				git = Git.open(repositoryRoot);

				// Create gitignore
				File gitIgnore = new File(repositoryRoot, ".gitignore");
				// An existing .gitignore is left as is and not committed; otherwise it lists each
				// protected path, then "*.pyc", ".coverage" and the other fixed patterns.
				if (!gitIgnore.exists()) {
					StringBuilder gitIgnoreContent = new StringBuilder();
					for (RelFile rf : gitProtectedFiles.list()) {
						gitIgnoreContent.append(rf.getFullPath() + "\n");
					}
					for (String i : otherGitignored) {
						gitIgnoreContent.append(i + "\n");
					}
					DKUFileUtils.writeFileUTF8(gitIgnore, gitIgnoreContent.toString());
					git.add().addFilepattern(".gitignore").call();
					CommitCommand commit = git.commit()
							.setSign(false)
							.setMessage("Initialize gitignore");
					// With no author given, JGit's default identity is used.
					if (gitAuthor != null) {
						commit.setAuthor(gitAuthor.name, gitAuthor.getEmailOrName());
					}
					commit.call();
				}
			} catch (GitAPIException e) {
				// Only GitAPIException is wrapped here; IOException from opening the repository or
				// writing the file propagates unchanged.
				throw new IOException("Failed to initialize Git repository in " + repositoryRoot, e);
			}
		} else {
			git = Git.open(repositoryRoot);
		}

		GitLocalCommands gitLocalCommands = new GitLocalCommands(git);

		gitLocalCommands.disableSymlinksIfNeeded();
		gitLocalCommands.disableHooksIfNeeded();

		return git;
	}

	/**
	 * Add and commit files using JGit
	 *
	 * Protected files are skipped. Existing files are added (directories are also updated),
	 * missing files are removed.
	 *
	 * @param changes files to add or remove
	 *
	 * @return the Git commit ID
	 */
	protected String basicCommitChanges(Git git, File root, ProtectedFiles protectedFiles, GitModel.GitAuthor author, String message,
			List<RelFile> changes) throws IOException {
		// Each non-protected path is sorted by its state on disk: missing paths are removed,
		// existing ones added, and existing directories also get an update-mode add that stages
		// changes and deletions of files already tracked under them. For example, an existing
		// a.txt and dir plus a missing old.txt give rm old.txt, add a.txt and dir, update dir.
		try {
			AddCommand add = git.add();
			RmCommand rm = git.rm();
			AddCommand update = git.add().setUpdate(true);

			boolean hasRm = false;
			boolean hasAdd = false;
			boolean hasUpdate = false;
			for (RelFile rf : changes) {
				if (protectedFiles.isProtected(rf)) {
					// Protected files are never committed
				} else {
					File file = rf.resolve(root);
					if (file.exists()) {
						add.addFilepattern(rf.getFullPath());
						hasAdd = true;
						if (file.isDirectory()) {
							update.addFilepattern(rf.getFullPath());
							hasUpdate = true;
						}
					} else {
						rm.addFilepattern(rf.getFullPath());
						hasRm = true;
					}
				}
			}

			// Each command runs only if it received a pattern, because JGit's add and rm reject a
			// call with no file patterns.
			if (hasRm) {
				rm.call();
			}
			if (hasAdd) {
				add.call();
			}
			if (hasUpdate) {
				update.call();
			}

			CommitCommand commit = git.commit().setSign(false);
			commit.setAuthor(author.name, author.getEmailOrName());
			commit.setMessage(message);
			commit.setSign(false);
			RevCommit rev = commit.call();
			return rev.name();
		} catch (GitAPIException | JGitInternalException e) {
			throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit transaction", e);
		}
	}

	/**
	 * Add and commit files using JGit
	 *
	 * @param patterns file patterns to commit (added, modified, removed)
	 *
	 * @return the Git commit ID
	 */
	protected String basicCommitPatterns(Git git, ProtectedFiles protectedFiles, GitModel.GitAuthor author, String message, List<String> patterns) throws IOException {
		try {
			AddCommand add = git.add();
			AddCommand mod = git.add().setUpdate(true);
			// The status is limited to the patterns so that only their missing or removed files
			// are passed to rm.
			StatusCommand statusCommand = git.status();
			for (String pattern : patterns) {
				statusCommand.addPath(pattern);
				add.addFilepattern(pattern);
				mod.addFilepattern(pattern);
			}

			Status status = statusCommand.call();
			if (!status.getMissing().isEmpty() || !status.getRemoved().isEmpty()) {
				RmCommand rm = git.rm();
				for (String deletedFile : Iterables.concat(status.getMissing(), status.getRemoved())) {
					rm.addFilepattern(deletedFile);
				}
				rm.call();
			}

			// Plain add stages new and modified files; the update-mode add then stages changes to
			// tracked files. An empty pattern list makes add fail with a GitAPIException, which
			// surfaces as the coded commit error.
			add.call();
			mod.call();

			CommitCommand commit = git.commit().setSign(false);
			commit.setAuthor(author.name, author.getEmailOrName());
			commit.setMessage(message);
			commit.setSign(false);
			RevCommit rev = commit.call();
			return rev.name();
		} catch (GitAPIException | JGitInternalException e) {
			throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit transaction", e);
		}
	}

	/**
	 * No-op here; subclasses may override it.
	 */
	@Override
	public void postInit() {

	}
}
