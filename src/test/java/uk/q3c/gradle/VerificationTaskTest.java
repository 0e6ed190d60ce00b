/*
 * Runs the verification task on a root and a child repository and checks the combined failure
 * message. verify turns a GradleException into its message and a pass into null, so each test
 * asserts on a single string that should name every failed project.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.q3c.gradle.TestRepos.*;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerificationTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String verify(Project root) {
        try {
            ((VerificationTask) root.getTasks()
                                    .getByName("VerificationTask")).verify();
            return null;
        } catch (GradleException e) {
            return e.getMessage();
        }
    }

    @Test
    public void passesCleanProjectsThenNamesTheChildWhoseNewVersionIsNotLater() throws Exception {
        File rootDir = tmp.newFolder("root");
        File childDir = tmp.newFolder("child");
        // Both projects start on develop with version.properties committed, the case that should
        // pass.
        developRepo(rootDir, "CURRENT_VERSION=1.0.0\n");
        Git child = developRepo(childDir, "CURRENT_VERSION=0.1.0\nNEW_VERSION=0.2.0\n");
        Project root = project("root", rootDir, null);
        project("child", childDir, root);

        String message = verify(root);
        assertTrue(message, message == null);

        // Equal new and current versions are not later, so this should fail. The change is
        // committed so that an uncommitted change is not reported as well.
        write(childDir, "version.properties", "CURRENT_VERSION=0.1.0\nNEW_VERSION=0.1.0\n");
        commitAll(child, "mistake");
        message = verify(root);
        assertTrue(message, message.contains("child: new version 0.1.0 is not later than current version 0.1.0"));
    }

    @Test
    public void reportsWrongBranchUncommittedChangesAndMissingVersionProperties() throws Exception {
        File rootDir = tmp.newFolder("root");
        File childDir = tmp.newFolder("child");
        Git rootGit = developRepo(rootDir, "CURRENT_VERSION=1.0.0\n");
        // Switching the root to a new branch and then editing a tracked file gives it two failures
        // at once, and both are expected in the message.
        rootGit.checkout()
               .setCreateBranch(true)
               .setName("feature")
               .call();
        write(rootDir, "Version Description.md", "changed");
        // The child repository has no version.properties, so reading it fails and its git checks
        // are skipped.
        createRepo(childDir);
        Project root = project("root", rootDir, null);
        project("child", childDir, root);

        String message = verify(root);
        assertTrue(message, message.contains("root: should be on branch 'develop' but is on 'feature'"));
        assertTrue(message, message.contains("root: has uncommitted changes"));
        assertTrue(message, message.contains("child: Unable to load "));
    }
}
