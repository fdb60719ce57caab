/*
 * Manager whose every namespace shares one repository opened or created at root in the
 * constructor; getSubGit pairs that Git with a subclass-chosen path prefix. commit and close are
 * synchronized on the instance, and close nulls the handle so a second close does nothing.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.transactions.git.CommitDef;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;

public abstract class SingleRepositoryGitManager extends JGitManager {
	private Git git;

	public SingleRepositoryGitManager(File repositoryRoot) throws IOException {
		root = repositoryRoot;
		// A null author leaves the initial .gitignore commit to JGit's default identity.
		git = initRepository(repositoryRoot, null);
	}

	@Override
	public Git getGlobalGit() {
		return git;
	}

	@Override
	public SubGit getSubGit(String namespace) {
		return new SubGit(git, getPath(namespace));
	}

	@Override
	public void invalidateSubGit(String namespace) {

	}

	@Override
	public synchronized String commit(CommitDef def) throws IOException {
		String ret;
		// A non-null changes list wins, even when empty; only otherwise are filePatterns used.
		if (def.changes != null) {
			ret = basicCommitChanges(git, root, gitProtectedFiles, def.author, def.message, Lists.newArrayList(def.changes));
		} else {
			ret = basicCommitPatterns(git, gitProtectedFiles, def.author, def.message, def.filePatterns);
		}
		return ret;

	}

	protected abstract String getPath(String namespace);

	@Override
	public synchronized void close() {
		if (git != null) {
			git.close();
			git = null;
		}
	}

	public Git getGit() {
		return git;
	}
}
