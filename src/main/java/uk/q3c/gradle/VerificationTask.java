package uk.q3c.gradle;

import org.gradle.api.tasks.TaskAction;

/**
 * Verifies that the projects are in a consistent state and that version.properties files are correct and updated as
 * appropriate.
 */
public class VerificationTask extends DelegatedTask<VerificationTaskDelegate> {

    @TaskAction
    public void verify() {

        setDelegate(new VerificationTaskDelegate(new GitHandler()));
        getProject().getAllprojects()
                    .forEach(p -> getDelegate().addProjectDescription(p.getName(), p.getDescription()));
        getDelegate().execute();
    }

}
