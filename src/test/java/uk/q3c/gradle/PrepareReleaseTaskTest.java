/*
 * Tests the prepare-release step end to end on throwaway repositories, and tests issue link
 * expansion on its own. The first test serves a GitHub-style issue from a local HTTP server and
 * runs the task on a root that depends on a child. It then checks the child's release notes,
 * README and commit, and the root's raised version and dependency note. The second expects a
 * failure when commits follow the last release tag but no new version is set. The third checks how
 * issue references become links and which of them count as fixes.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.q3c.gradle.TestRepos.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrepareReleaseTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the first test starts a server, so stopServer checks for null.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Cleared so that the next test does not inherit the local server address.
        System.clearProperty("githubApi");
        if (server != null) {
            server.stop(0);
        }
    }

    private PrepareReleaseTask task(Project root) {
        return (PrepareReleaseTask) root.getTasks()
                                        .getByName("PrepareReleaseTask");
    }

    @Test
    public void preparesTheChildsReleaseAndRaisesTheRootThatDependsOnIt() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the API
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only issue 1 has a handler. Issue 2 is referenced without a fixing keyword, so it is
        // expected to be linked but not listed.
        server.createContext("/repos/sampleuser/child/issues/1", exchange -> {
            byte[] body = "{\"title\": \"Issue one title\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody()
                    .write(body);
            exchange.close();
        });
        server.start();
        // Points the githubApi property at this server, so issue titles are fetched from it
        // instead of from the network.
        System.setProperty("githubApi", "http://127.0.0.1:" + server.getAddress()
                                                                   .getPort() + "/repos");

        File rootDir = tmp.newFolder("root");
        File childDir = tmp.newFolder("child");
        // The root has no NEW_VERSION. It is expected to be raised to 1.0.1 because its dependency
        // changes.
        Git rootGit = developRepo(rootDir, "CURRENT_VERSION=1.0.0\n");
        rootGit.tag()
               .setName("1.0.0")
               .call();
        Git childGit = developRepo(childDir, "CURRENT_VERSION=0.1.0\nNEW_VERSION=0.2.0\n");
        childGit.tag()
                .setName("0.1.0")
                .call();
        // A new description and a commit after the 0.1.0 tag give the child work to release. The
        // message holds one fixing reference (#1) and one plain reference (#2).
        write(childDir, "Version Description.md", "The child's next version");
        commitAll(childGit, "Fixes #1, see also #2");
        Project root = project("root", rootDir, null);
        project("child", childDir, root);
        // This compile dependency on the child is what should make the root's release notes record
        // the child's new version.
        root.getDependencies()
            .add("compile", root.project(":child"));

        task(root).release();

        String childNotes = read(childDir, "Release Notes.md");
        assertTrue(childNotes, childNotes.startsWith("### Release Notes for child 0.2.0"));
        assertTrue(childNotes, childNotes.contains("-   [1](https://github.com/sampleuser/child/issues/1): Issue one title"));
        assertTrue(childNotes, childNotes.contains("see also [2](https://github.com/sampleuser/child/issues/2)"));
        assertFalse(childNotes, childNotes.contains("-   [2]"));
        assertTrue(read(childDir, "README.md").contains("'uk.example:child:0.2.0'"));
        // 1.0.1 is the root's current 1.0.0 with its patch part raised by one.
        assertEquals("1.0.1", versionProperties(rootDir).getProperty("UPDATED_VERSION"));
        assertTrue(read(rootDir, "Release Notes.md").contains("compile dependency version changed to: child:0.2.0"));
        // Each repository is expected to end with the task's own commit at HEAD.
        for (Git git : Arrays.asList(rootGit, childGit)) {
            assertEquals("Release notes and version.properties generated", git.log()
                                                                                .setMaxCount(1)
                                                                                .call()
                                                                                .iterator()
                                                                                .next()
                                                                                .getFullMessage());
        }
    }

    @Test
    public void failsListingAProjectWithCommitsSinceItsReleaseButNoNewVersion() throws Exception {
        File rootDir = tmp.newFolder("root");
        Git git = developRepo(rootDir, "CURRENT_VERSION=1.0.0\n");
        git.tag()
           .setName("1.0.0")
           .call();
        // The description changes and is committed after the 1.0.0 tag, while version.properties
        // has no NEW_VERSION. This is the case the task should reject.
        write(rootDir, "Version Description.md", "more work");
        commitAll(git, "more work");
        PrepareReleaseTask task = task(project("root", rootDir, null));

        try {
            task.release();
            fail("expected the task to fail");
        } catch (GradleException e) {
            // The errors stay on the task after the exception is thrown, each one prefixed with
            // the project name.
            assertTrue(task.getErrors()
                           .toString(), task.getErrors()
                                            .stream()
                                            .anyMatch(error -> error.startsWith("root: Commits have been made")));
        }
    }

    @Test
    public void expandsIssueReferencesAndCollectsEachFixOfThisRepoOnce() {
        // Built directly, without a Gradle project, because expandIssueReferences needs only its
        // arguments and the shared fixes set.
        PrepareReleaseTaskDelegate delegate = new PrepareReleaseTaskDelegate(new GitHandler(),
                                                                             new VerificationTaskDelegate(new GitHandler()));
        Set<GitHubIssue> fixes = new TreeSet<>();

        // A keyword before a reference to another repository still expands it, labelled with repo
        // name and number, but only this repository's issues should enter fixes. #5 has no
        // keyword, so it is linked only.
        String expanded = delegate.expandIssueReferences("Fixes #3, fixes other/repo#4, see #5", "proj", fixes);
        // Issue 3 is fixed a second time here, yet the set is expected to hold it once.
        delegate.expandIssueReferences("closes #3", "proj", fixes);

        assertEquals("Fixes [3](https://github.com/sampleuser/proj/issues/3), fixes [repo 4](https://github" +
                             ".com/other/repo/issues/4), see [5](https://github.com/sampleuser/proj/issues/5)", expanded);
        assertEquals(1, fixes.size());
        assertEquals("[3](https://github.com/sampleuser/proj/issues/3)", fixes.iterator()
                                                                          .next()
                                                                          .getIssueLink());
        // Without a keyword nothing is added to fixes. 'other#1' is read as repository 'other'
        // under the same user as proj, and #12 shows that numbers with more than one digit are
        // kept whole.
        assertEquals("see [1](https://github.com/sampleuser/proj/issues/1), [12](https://github.com/sampleuser/proj" +
                             "/issues/12), [other 1](https://github.com/sampleuser/other/issues/1)",
                     delegate.expandIssueReferences("see #1, #12, other#1", "proj", fixes));
    }
}
