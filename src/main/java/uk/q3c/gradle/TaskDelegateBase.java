/*
 * Shared state and lookups for task delegates: a map of project records keyed by name, the master
 * project name, a dry-run flag, a logger and an error list that check fills. Most per-project
 * accessors look the name up in the map and forward to a getter on the record. An unknown name
 * therefore gives a null record and a NullPointerException. The has* methods report whether the
 * matching record value is null.
 */
package uk.q3c.gradle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.logging.Logger;

public abstract class TaskDelegateBase implements TaskDelegate {

    /** list of errors while checking */
    protected List<String> errors = new ArrayList<>();

    /** Primary logger, writes out to console */
    protected Logger log;

    /**
     * Keyed by project name; adding a name a second time replaces the earlier record.
     */
    protected Map<String, ProjectRecord> projects = new HashMap<>();

    /**
     * Key into projects; getMasterProjectDir fails when no record has this name.
     */
    protected String masterProjectName;

    private boolean dryRun;

    @Override
    public String getMasterProjectName() {
        return masterProjectName;
    }

    @Override
    public void setMasterProjectName(String masterProjectName) {
        this.masterProjectName = masterProjectName;
    }

    @Override
    public File getMasterProjectDir() {
        return projects.get(masterProjectName)
                       .getDir();
    }

    @Override
    public Set<String> getProjectNames() {
        return projects.keySet();
    }

    protected Version finalVersion(String project) {
        return projects.get(project)
                       .finalVersion();
    }

    public boolean versionHasChanged(String project) {
        return projects.get(project)
                       .hasChangedVersion();
    }

    @Override
    public void addProject(String projectName, File projectDir, String groupId) {
        // Each record gets the logger held at this call, so a later setLog does not reach records
        // already added. Name, dir and group are set after the put on the same object, so the
        // stored entry still sees them.
        ProjectRecord pr = new ProjectRecord(new GitHandler());
        pr.setLog(log);
        projects.put(projectName, pr);
        pr.setName(projectName);
        pr.setDir(projectDir);
        pr.setGroupId(groupId);

    }

    @Override
    public void addProjectDescription(String projectName, String description) {
        projects.get(projectName)
                .setProjectDescription(description);

    }

    /**
     * True once any check has failed; this class never clears the list.
     */
    public boolean hasErrors() {
        return errors.size() > 0;
    }

    public List<String> errors() {
        return errors;
    }

    protected void check(Project project, boolean valid, String msg) {
        check(project.getName(), valid, msg);
    }

    /**
     * A passing check adds nothing; a failing one records "name: msg", so project core with msg
     * "no tag" gives "core: no tag".
     */
    protected void check(String projectName, boolean valid, String msg) {

        if (!valid) {
            errors.add(projectName + ": " + msg);
        }
    }

    @Override
    public Logger getLog() {
        return log;
    }

    @Override
    public void setLog(Logger log) {
        this.log = log;
    }

    @Override
    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    @Override
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String getProjectDescription(String project) {
        return projects.get(project)
                       .getProjectDescription();
    }

    @Override
    public Map<String, ProjectRecord> getProjects() {
        return projects;
    }

    @Override
    public void configureFrom(TaskDelegate otherDelegate) {
        // Assigns references rather than copies, so records added or changed through either
        // delegate afterwards are seen by both. The error list is not taken over, so each delegate
        // keeps its own.
        log = otherDelegate.getLog();
        masterProjectName = otherDelegate.getMasterProjectName();
        projects = otherDelegate.getProjects();
        dryRun = otherDelegate.isDryRun();
    }

    @Override
    public File getProjectDir(String project) {
        return projects.get(project)
                       .getDir();
    }

    public boolean hasUpdatedVersion(String project) {
        // Null test on the record's updated version; the record itself must exist or the lookup
        // throws.
        return updatedVersion(project) != null;
    }

    protected Version updatedVersion(String project) {
        return projects.get(project)
                       .getUpdatedVersion();
    }

    public boolean hasCurrentVersion(String project) {
        return currentVersion(project) != null;
    }

    protected Version currentVersion(String project) {
        return projects.get(project)
                       .getCurrentVersion();
    }

    public boolean hasNewVersion(String project) {
        return newVersion(project) != null;
    }

    protected Version newVersion(String project) {
        return projects.get(project)
                       .getNewVersion();
    }

    public boolean hasPreviousVersion(String project) {
        return previousVersion(project) != null;
    }

    protected Version previousVersion(String project) {
        return projects.get(project)
                       .getPreviousVersion();
    }

    protected boolean hasNewVersionDescriptionHash(String project) {
        return (newVersionDescriptionHash(project) != null);
    }

    protected String newVersionDescriptionHash(String project) {
        return projects.get(project)
                       .getNewVersionDescriptionHash();
    }

    protected boolean hasCurrentVersionDescriptionHash(String project) {
        return (currentVersionDescriptionHash(project) != null);
    }

    protected String currentVersionDescriptionHash(String project) {
        return projects.get(project)
                       .getCurrentVersionDescriptionHash();
    }

    protected boolean hasPreviousVersionDescriptionHash(String project) {
        return (previousVersionDescriptionHash(project) != null);
    }

    protected String previousVersionDescriptionHash(String project) {
        return projects.get(project)
                       .getPreviousVersionDescriptionHash();
    }

    /**
     * Unlike the other lookups, this returns null instead of throwing when the name is unknown.
     */
    public ProjectRecord getProject(String projectName) {
        return projects.get(projectName);
    }

}
