/*
 * Helpers that the tests share: they build git repositories with JGit and Gradle projects with
 * ProjectBuilder, and read and write files in them. Tests usually call developRepo for each
 * project directory, then call project to attach it, creating the root before its children.
 */
package uk.q3c.gradle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Throwaway git repositories and Gradle projects for the tests
 */
class TestRepos {

    static Git createRepo(File dir) throws Exception {
        Git git = Git.init()
                     .setDirectory(dir)
                     .call();
        StoredConfig config = git.getRepository()
                                 .getConfig();
        // Sets a committer name and email in the repository's own config, so every commit these
        // helpers make uses this identity.
        config.setString("user", null, "name", "Tester");
        config.setString("user", null, "email", "tester@example.com");
        config.save();
        return git;
    }

    static void write(File dir, String fileName, String content) throws IOException {
        FileUtils.writeStringToFile(new File(dir, fileName), content);
    }

    static String read(File dir, String fileName) throws IOException {
        return FileUtils.readFileToString(new File(dir, fileName));
    }

    static Properties versionProperties(File dir) throws IOException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dir, "version.properties"))) {
            props.load(in);
        }
        return props;
    }

    static RevCommit commitAll(Git git, String message) throws Exception {
        git.add()
           .addFilepattern(".")
           .call();
        return git.commit()
                  .setMessage(message)
                  .call();
    }

    /**
     * A repository with one commit on master, and develop checked out one commit ahead of it, adding
     * version.properties
     */
    static Git developRepo(File dir, String versionProperties) throws Exception {
        Git git = createRepo(dir);
        write(dir, "Version Description.md", "A description");
        commitAll(git, "initial");
        // develop is created from the initial commit and checked out, leaving master one commit
        // behind it.
        git.checkout()
           .setCreateBranch(true)
           .setName("develop")
           .call();
        // The given text is written as it is, so each test chooses which version keys are present.
        write(dir, "version.properties", versionProperties);
        commitAll(git, "versions");
        return git;
    }

    /**
     * A project with the java plugin; a root project (no parent) also has this plugin, applied by its id
     */
    static Project project(String name, File dir, Project parent) {
        Project project = ProjectBuilder.builder()
                                        .withName(name)
                                        .withProjectDir(dir)
                                        .withParent(parent)
                                        .build();
        project.setGroup("uk.example");
        project.getPluginManager()
               .apply("java");
        // Only the root applies 'uk.q3c.gradle', and the tests look up their tasks on the root by
        // name.
        if (parent == null) {
            project.getPluginManager()
                   .apply("uk.q3c.gradle");
        }
        return project;
    }
}
