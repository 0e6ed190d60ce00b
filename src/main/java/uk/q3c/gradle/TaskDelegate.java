/*
 * Contract for the worker a task hands its work to. It keeps the projects keyed by name with their
 * directories, group ids and descriptions, gathers errors as strings, and does the work in
 * execute, possibly as a dry run.
 */
package uk.q3c.gradle;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.logging.Logger;

public interface TaskDelegate {

    void execute();

    String getMasterProjectName();

    void setMasterProjectName(String masterProjectName);

    File getMasterProjectDir();

    List<String> getErrors();

    void addProject(String projectName, File projectDir, String groupId);

    String getProjectDescription(String project);

    void configureFrom(TaskDelegate otherDelegate);

    Set<String> getProjectNames();

    Logger getLog();

    void setLog(Logger log);

    boolean isDryRun();

    File getProjectDir(String project);

    Map<String, ProjectRecord> getProjects();

    void addProjectDescription(String name, String description);
}
