/*
 * Wraps JGit so each public method opens the repository in the given directory, runs one command
 * and closes it again; the class holds no fields, so nothing carries over between calls. Every
 * method routes through withGit, which owns the open Git and turns any other exception into a
 * GitHandlerException naming the action and directory. The order of calls, such as add, then
 * commit, then tag, is up to the caller.
 */
package uk.q3c.gradle;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Git operations on the repository whose work tree is a project's directory. Every failure is thrown as a
 * {@link GitHandlerException}
 */
public class GitHandler {

    /**
     * One Git command that may throw any checked exception; withGit supplies the open Git and
     * returns the command's result.
     */
    private interface GitAction<T> {
        T apply(Git git) throws Exception;
    }

    private <T> T withGit(File projectDir, String action, GitAction<T> gitAction) {
        // Try-with-resources closes the Git, and its repository, whether the action returns or
        // throws.
        try (Git git = Git.open(projectDir)) {
            return gitAction.apply(git);
        } catch (GitHandlerException e) {
            throw e;
        } catch (Exception e) {
            // A directory that is not a repository also ends here; for example, the action "tag
            // v1.0" in /work/app gives "Unable to tag v1.0 in /work/app", with the cause attached.
            throw new GitHandlerException("Unable to " + action + " in " + projectDir.getAbsolutePath(), e);
        }
    }

    /**
     * Returns the full messages of the commits since the last release, newest first: from HEAD back to, but not
     * including, the first commit which carries a tag
     */
    public Set<String> extractCommitComments(File projectDir) {
        return withGit(projectDir, "extract commit comments", git -> {
            Set<ObjectId> tagged = new HashSet<>();
            try (RevWalk walk = new RevWalk(git.getRepository())) {
                for (Ref tag : git.getRepository()
                                  .getRefDatabase()
                                  .getRefsByPrefix(Constants.R_TAGS)) {
                    // parseCommit follows an annotated tag to the commit it points at, so
                    // lightweight and annotated tags both mark a release commit.
                    tagged.add(walk.parseCommit(tag.getObjectId()));
                }
            }
            // The LinkedHashSet keeps log order, but two commits with identical full messages
            // collapse into one entry.
            Set<String> comments = new LinkedHashSet<>();
            // A log with no range starts at HEAD; if no tagged commit is reached, the whole
            // history is returned.
            for (RevCommit commit : git.log()
                                       .call()) {
                // If HEAD itself is tagged, the loop stops at once and the set is empty.
                if (tagged.contains(commit)) {
                    break;
                }
                comments.add(commit.getFullMessage());
            }
            return comments;
        });
    }

    public void addFileToGit(File projectDir, String fileName) {
        // The pattern is a path relative to the work tree, not to the current directory.
        withGit(projectDir, "add " + fileName, git -> git.add()
                                                          .addFilepattern(fileName)
                                                          .call());
    }

    public void commit(File projectDir, String message) {
        withGit(projectDir, "commit", git -> git.commit()
                                                 .setMessage(message)
                                                 .call());
    }

    public void checkout(File projectDir, String branch) {
        withGit(projectDir, "checkout " + branch, git -> git.checkout()
                                                             .setName(branch)
                                                             .call());
    }

    /**
     * Merges {@code branch} into the current branch, only if that is a fast forward
     */
    public void mergeBranch_FastForwardOnly(File projectDir, String branch) {
        withGit(projectDir, "merge " + branch, git -> {
            MergeResult result = git.merge()
                                    .include(git.getRepository()
                                                .findRef(branch))
                                    .setFastForward(MergeCommand.FastForwardMode.FF_ONLY)
                                    .call();
            // A refused fast forward does not throw from call(); it comes back as an unsuccessful
            // status, so that status is checked here and appended to the message.
            if (!result.getMergeStatus()
                       .isSuccessful()) {
                throw new GitHandlerException("Unable to fast forward " + branch + " in " + projectDir
                        .getAbsolutePath() + ": " + result.getMergeStatus());
            }
            // The result only satisfies GitAction; the public method discards it.
            return result;
        });
    }

    public void tag(File projectDir, String tagName) {
        withGit(projectDir, "tag " + tagName, git -> git.tag()
                                                         .setName(tagName)
                                                         .call());
    }

    public String currentBranch(File projectDir) {
        // getBranch gives the short name, or the commit id when HEAD is detached.
        return withGit(projectDir, "read the current branch", git -> git.getRepository()
                                                                         .getBranch());
    }

    /**
     * True if there are staged or modified tracked files; untracked files do not count
     */
    public boolean hasUncommittedChanges(File projectDir) {
        return withGit(projectDir, "read the status", git -> git.status()
                                                                 .call()
                                                                 .hasUncommittedChanges());
    }
}
