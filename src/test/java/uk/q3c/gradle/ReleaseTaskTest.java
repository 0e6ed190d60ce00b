/*
 * Runs the release task on a root and a child repository prepared on develop. It checks that each
 * ends released on master, with its version tagged and version.properties rolled forward.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;
import static uk.q3c.gradle.TestRepos.*;

import java.io.File;
import java.util.Properties;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.gradle.api.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReleaseTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void releasesEachProjectOnMasterAndTagsItsVersion() throws Exception {
        File rootDir = tmp.newFolder("root");
        File childDir = tmp.newFolder("child");
        Git rootGit = developRepo(rootDir, "CURRENT_VERSION=1.0.0\nUPDATED_VERSION=1.0.1\n");
        // The child releases its NEW_VERSION and the root its UPDATED_VERSION.
        // NEW_DESCRIPTION_HASH is set here to check that it survives the release.
        Git childGit = developRepo(childDir, "CURRENT_VERSION=0.1.0\nNEW_VERSION=0.2.0\nNEW_DESCRIPTION_HASH=abc\n");
        Project root = project("root", rootDir, null);
        project("child", childDir, root);

        ((ReleaseTask) root.getTasks()
                           .getByName("ReleaseTask")).release();

        assertReleased(rootGit, "1.0.1", "1.0.0");
        assertReleased(childGit, "0.2.0", "0.1.0");
        assertEquals("abc", versionProperties(childDir).getProperty("NEW_DESCRIPTION_HASH"));
    }

    /**
     * Expects the released version moved to CURRENT_VERSION and the old one to PREVIOUS_VERSION,
     * with both pending keys emptied. HEAD on master should be the release commit, and the version
     * tag should point at it.
     */
    private void assertReleased(Git git, String version, String previous) throws Exception {
        Repository repo = git.getRepository();
        Properties props = versionProperties(repo.getWorkTree());
        assertEquals(version, props.getProperty("CURRENT_VERSION"));
        assertEquals(previous, props.getProperty("PREVIOUS_VERSION"));
        assertEquals("", props.getProperty("NEW_VERSION"));
        assertEquals("", props.getProperty("UPDATED_VERSION"));
        assertEquals("master", repo.getBranch());
        RevCommit head = repo.parseCommit(repo.resolve("HEAD"));
        assertEquals("Released, see tag for version", head.getFullMessage());
        // develop is expected to point at the same commit, so the two branches are left level.
        assertEquals(head, repo.resolve("develop"));
        assertEquals(head, repo.parseCommit(repo.resolve("refs/tags/" + version)));
    }
}
