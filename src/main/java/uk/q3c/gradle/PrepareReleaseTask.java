/*
 * Gradle task action that prepares a release by building a PrepareReleaseTaskDelegate and handing
 * it each project's compile and testCompile dependencies and description. It then runs the
 * delegate. Any exception is caught, including the one raised when the delegate reports errors.
 * The error list is then printed via writeErrors, and the build fails with a GradleException that
 * wraps the cause.
 */
package uk.q3c.gradle;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.tasks.TaskAction;

public class PrepareReleaseTask extends DelegatedTask<PrepareReleaseTaskDelegate> {

    @TaskAction
    public void release() {
        log.info("preparing the release");
        try {
            PrepareReleaseTaskDelegate delegate = new PrepareReleaseTaskDelegate(new GitHandler(), new
                    VerificationTaskDelegate(new GitHandler()));
            // Must come before the dependency loop, because passDependenciesToDelegate reaches the
            // delegate only through getDelegate.
            setDelegate(delegate);

            getProject().getAllprojects()
                        .forEach(p -> passDependenciesToDelegate(p));

            getProject().getAllprojects()
                        .forEach(p -> delegate.addProjectDescription(p.getName(), p.getDescription()));

            log.info("release delegate has been set up");
            getDelegate()
                    .execute();

            // This exception is thrown inside the try, so the catch below prints the error list
            // and wraps it in a second GradleException.
            if (delegate.getErrors().size() > 0) {
                throw new GradleException(this.getClass()
                                              .getName() + " failed, see preceding error list");
            }
            // Reached only when execute finished without throwing and the delegate recorded no
            // errors.
            System.out.println(
                    "\n\nThe release has been prepared, versions set, and release notes generated.\n\n " +
                            " Now would be a " +
                            "good " +
                            "time" +
                            " to review the " +
                            "release notes and commit changes\n\n");
        } catch (Exception e) {
            writeErrors();
            throw new GradleException(this.getClass()
                                              .getName() + " failed, see preceding error list", e);
        }

    }


    private void passDependenciesToDelegate(Project project) {
        // getByName throws when a project has no configuration with this name, which aborts the
        // release through the catch in release.
        Configuration compile = project.getConfigurations().getByName("compile");
        compile.getDependencies()
               .forEach(dependency -> getDelegate().addCompileDependency(project.getName(), dependency));

        Configuration testCompile = project.getConfigurations().getByName("testCompile");
        testCompile.getDependencies()
                   .forEach(dependency -> getDelegate().addTestCompileDependency(project.getName(), dependency));

    }

}
