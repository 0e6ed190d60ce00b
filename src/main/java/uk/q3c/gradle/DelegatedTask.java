/*
 * Gradle task base that hands its work to a TaskDelegate and feeds it the logger, the root project
 * name, and the name, directory, group and description of every project in the build. Setting the
 * delegate triggers this feeding, so it happens once per setDelegate call. Failures recorded
 * through check build up in a list. writeErrors merges that list with the delegate's own errors
 * and prints them.
 */
package uk.q3c.gradle;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.logging.Logger;

/**
 * A basic task which passes its work to a {@link TaskDelegate}.
 */
public class DelegatedTask<D extends TaskDelegate> extends DefaultTask {


    protected Logger log;
    protected List<String> errors = new ArrayList<>();
    private D delegate;

    public DelegatedTask() {
        super();
        this.log = this.getProject()
                       .getLogger();

    }

    public D getDelegate() {
        return delegate;
    }

    /**
     * Initialisation runs straight away on every call. A null delegate fails with a
     * NullPointerException inside initialiseDelegate.
     */
    public void setDelegate(D delegate) {
        this.delegate = delegate;
        initialiseDelegate();
    }

    protected void initialiseDelegate() {
        delegate.setLog(this.getProject()
                            .getLogger());
        delegate.setMasterProjectName(this.getProject()
                                          .getName());
        // getAllprojects includes this project itself, so the master project is also registered.
        // Gradle's group is an Object, which is why it is passed on through toString.
        this.getProject()
                .getAllprojects()
                .forEach(p -> delegate.addProject(p.getName(), p.getProjectDir(), p.getGroup()
                                                                                   .toString()));

        this.getProject()
                .getAllprojects()
                .forEach(p -> delegate.addProjectDescription(p.getName(), p.getDescription()));
    }


    public List<String> getErrors() {
        return errors;
    }

    protected void check(Project project, boolean valid, String msg) {
        check(project.getName(), valid, msg);
    }

    /**
     * Records msg prefixed with the project name only when valid is false, e.g. check("core",
     * false, "no version") adds "core: no version". Nothing is thrown, so callers carry on and
     * collect every failure.
     */
    protected void check(String projectName, boolean valid, String msg) {
        if (!valid) {
            errors.add(projectName + ": " + msg);
        }
    }

    /**
     * Adds the delegate's errors to {@link #errors} and writes them all to System.out
     */
    protected void writeErrors() {
        // Needs a delegate to have been set, since it reads the delegate's error list.
        errors.addAll(delegate.getErrors());
        System.out.println("\n\n ===================== Errors ====================\n");
        errors.forEach(p -> System.out.println(p));
        System.out
                .println("\n =================================================\n");

    }
}
