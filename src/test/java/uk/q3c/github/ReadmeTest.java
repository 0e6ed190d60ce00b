/*
 * Checks that Readme rewrites the README in the project directory. The tests expect a title line,
 * the Download section replaced by a dependency line built from group, name and new version, and
 * the other sections and lines kept in their order.
 */
package uk.q3c.github;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.gradle.api.logging.Logging;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.q3c.gradle.GitHandler;
import uk.q3c.gradle.ProjectRecord;
import uk.q3c.gradle.Version;

public class ReadmeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a record with name proj, group uk.example and new version 1.2.0, which the first test
     * expects to see as 'uk.example:proj:1.2.0'. Its directory is the temporary folder, so Readme
     * finds the file written there.
     */
    private ProjectRecord project() {
        ProjectRecord project = new ProjectRecord(new GitHandler());
        project.setLog(Logging.getLogger(ReadmeTest.class));
        project.setName("proj");
        project.setDir(tmp.getRoot());
        project.setGroupId("uk.example");
        project.setNewVersion(new Version("1.2.0"));
        return project;
    }

    @Test
    public void keepsTheOtherSectionsInOrderAndReplacesTheDownloadSection() throws Exception {
        ProjectRecord project = project();
        File file = new File(tmp.getRoot(), Readme.filename);
        // The input has no title line, so a '#proj' title is expected to be added as the first
        // line.
        FileUtils.writeLines(file, Arrays.asList("#Usage", "how to", "#Download", "old download", "#Licence", "MIT"));

        new Readme(project).execute();

        List<String> lines = FileUtils.readLines(file);
        assertEquals("#proj", lines.get(0));
        assertFalse(lines.contains("old download"));
        assertTrue(lines.contains("'uk.example:proj:1.2.0'"));
        int download = lines.indexOf("#Download");
        int usage = lines.indexOf("#Usage");
        // Download is expected before Usage even though the input had it after. Usage keeps its
        // place before Licence and keeps its body line.
        assertTrue(download < usage && usage < lines.indexOf("#Licence"));
        assertEquals("how to", lines.get(usage + 1));
    }

    @Test
    public void keepsTheLinesBeforeTheTitleAndATitleWrittenWithASpace() throws Exception {
        ProjectRecord project = project();
        File file = new File(tmp.getRoot(), Readme.filename);
        FileUtils.writeLines(file, Arrays.asList("[badge](x)", "# proj", "about"));

        new Readme(project).execute();

        List<String> lines = FileUtils.readLines(file);
        // The badge line before the title stays first, and '# proj' with a space counts as the
        // title, so no second '#proj' is added. Download comes after the existing text.
        assertEquals(Arrays.asList("[badge](x)", "# proj", "about", "#Download"), lines.subList(0, 4));
        assertFalse(lines.contains("#proj"));
    }
}
