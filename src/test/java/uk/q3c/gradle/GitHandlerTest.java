/*
 * Runs GitHandler against real repositories in a temporary folder. One test reads the commit
 * messages made since the latest tag, and the other expects a fast-forward-only merge to fail once
 * the branches have diverged.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;
import static uk.q3c.gradle.TestRepos.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsCommitCommentsNewestFirstBackToTheLastTag() throws Exception {
        File dir = tmp.getRoot();
        Git git = createRepo(dir);
        write(dir, "a", "1");
        commitAll(git, "first");
        // The tag on the first commit marks the boundary, so 'first' is expected to be left out of
        // the result.
        git.tag()
           .setName("0.1.0")
           .call();
        write(dir, "a", "2");
        commitAll(git, "second");
        write(dir, "a", "3");
        commitAll(git, "third\n\nwith a body");

        // Full messages, body lines included, are expected, newest first.
        assertEquals(Arrays.asList("third\n\nwith a body", "second"),
                     new ArrayList<>(new GitHandler().extractCommitComments(dir)));
    }

    @Test(expected = GitHandlerException.class)
    public void refusesToMergeADivergedBranch() throws Exception {
        File dir = tmp.getRoot();
        Git git = createRepo(dir);
        write(dir, "a", "1");
        commitAll(git, "first");
        git.checkout()
           .setCreateBranch(true)
           .setName("develop")
           .call();
        write(dir, "a", "2");
        commitAll(git, "on develop");
        git.checkout()
           .setName("master")
           .call();
        // master gets its own commit, so develop no longer descends from master and a fast-forward
        // cannot happen.
        write(dir, "b", "1");
        commitAll(git, "on master");

        new GitHandler().mergeBranch_FastForwardOnly(dir, "develop");
    }
}
