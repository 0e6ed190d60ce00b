/*
 * Holds the versioning state of one project in a multi-project build: four versions (updated, new,
 * current, previous) and three description hashes, read from and written back to
 * version.properties in the project directory. prepare loads those properties and then pulls
 * commit comments through the GitHandler, recording an error message when commits exist but no new
 * version is set. Records are linked as compile and test-compile dependants. processChange on a
 * record whose version changed gives dependants patch bumps and comments, and passes the change on
 * only along compile links. finalVersion picks the version to release, and moveToNewRelease shifts
 * the versions along afterwards.
 */
package uk.q3c.gradle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.gradle.api.GradleException;
import org.slf4j.Logger;

public class ProjectRecord {

    /**
     * Keys of version.properties; each is written and read under its constant's name(), so
     * renaming a constant makes values in existing files read back as absent.
     */
    public enum PropKey {
        UPDATED_VERSION,
        NEW_VERSION,
        CURRENT_VERSION,
        PREVIOUS_VERSION,
        NEW_DESCRIPTION_HASH,
        CURRENT_DESCRIPTION_HASH,
        PREVIOUS_DESCRIPTION_HASH
    }

    /**
     * Files kept directly in each project's directory, resolved against getDir by the file helper
     * methods below.
     */
    public enum FileName {
        VERSION_PROPERTIES("version.properties"), RELEASE_NOTES("Release Notes.md"), VERSION_DESCRIPTION("Version Description.md");
        private String fileName;

        private FileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * All four version fields start as a Version built from null rather than Java null, so the
     * has* checks and finalVersion can be called before any properties are loaded.
     */
    private Version currentVersion = new Version(null);

    private String currentVersionDescriptionHash;

    /**
     * Problems found while preparing are appended here as readable messages instead of being
     * thrown, so a caller can gather every failure before acting.
     */
    private List<String> errors;

    private File dir;

    /**
     * Records that compile against this project; processChange notifies them and they may be
     * bumped and pass the change on in turn.
     */
    private List<ProjectRecord> compileDependants;

    /**
     * LinkedHashSet keeps first-seen order and drops repeated comments, here and in
     * versionUpdateComments.
     */
    private Set<String> commitComments;

    private Version updatedVersion = new Version(null);

    private Set<String> versionUpdateComments;

    /**
     * Records that use this project only for test compilation; they are notified and bumped but do
     * not pass the change any further.
     */
    private List<ProjectRecord> testCompileDependants;

    private GitHandler gitHandler;

    private Logger log;

    private String name;

    private Version newVersion = new Version(null);

    private String newVersionDescriptionHash;

    private Version previousVersion = new Version(null);

    private String previousVersionDescriptionHash;

    private String projectDescription;

    private String groupId;

    /**
     * Only the collections are created here, so the adders and getters work at once; name, dir,
     * log and groupId must be set through their setters before prepare or any file or logging
     * method is used.
     */
    public ProjectRecord(GitHandler gitHandler) {
        this.gitHandler = gitHandler;
        compileDependants = new ArrayList<>();
        testCompileDependants = new ArrayList<>();
        commitComments = new LinkedHashSet<>();
        versionUpdateComments = new LinkedHashSet<>();
        errors = new ArrayList<>();
    }

    public List<String> getErrors() {
        return errors;
    }

    public String getNewVersionDescriptionHash() {
        return newVersionDescriptionHash;
    }

    public void setNewVersionDescriptionHash(String newVersionDescriptionHash) {
        this.newVersionDescriptionHash = newVersionDescriptionHash;
    }

    public String getCurrentVersionDescriptionHash() {
        return currentVersionDescriptionHash;
    }

    public void setCurrentVersionDescriptionHash(String currentVersionDescriptionHash) {
        this.currentVersionDescriptionHash = currentVersionDescriptionHash;
    }

    public String getPreviousVersionDescriptionHash() {
        return previousVersionDescriptionHash;
    }

    public void setPreviousVersionDescriptionHash(String previousVersionDescriptionHash) {
        this.previousVersionDescriptionHash = previousVersionDescriptionHash;
    }

    public Version getUpdatedVersion() {
        return updatedVersion;
    }

    public void setUpdatedVersion(Version updatedVersion) {
        this.updatedVersion = updatedVersion;
    }

    /**
     * True when either an automatic updated version or a hand-entered new version is present; the
     * current and previous versions play no part.
     */
    public boolean hasChangedVersion() {
        if (updatedVersion.isNotNullValue()) {
            return true;
        }
        if (newVersion.isNotNullValue()) {
            return true;
        }
        return false;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public Set<String> getCommitComments() {
        return commitComments;
    }

    public Set<String> getVersionUpdateComments() {
        return versionUpdateComments;
    }

    /**
     * Builds a fresh set with commit comments first and dependency update comments after them, so
     * changing the result leaves this record untouched; a comment found in both sets appears once.
     */
    public Set<String> getVersionComments(String project) {
        LinkedHashSet<String> comments = new LinkedHashSet<String>(commitComments);
        comments.addAll(versionUpdateComments);
        return comments;

    }

    /**
     * Loading must come first, because retrieveCommitComments decides whether to record an error
     * from hasNewVersion, which reads the version loaded here.
     */
    public void prepare() {

        collectVersionProperties();

        retrieveCommitComments();

    }

    /**
     * Retrieves the versions and description hashes from this project's version.properties and puts them into this
     * record
     */
    public void collectVersionProperties() {
        Properties versionProps = loadVersionProperties();
        setVersionProperties(versionProps);

    }

    /**
     * A missing or unreadable file raises an IOException (FileNotFoundException included), which
     * is rethrown as a GradleException and stops the build. The debug call needs log to have been
     * set.
     */
    protected Properties loadVersionProperties() {
        File file = new File(getDir(), FileName.VERSION_PROPERTIES.fileName);

        Properties props = new Properties();
        try {
            log.debug(getName() + " loading properties from " + file.getAbsolutePath());
            props.load(new FileInputStream(file));
        } catch (IOException e) {
            throw new GradleException("Unable to load " + file.getAbsolutePath(), e);
        }
        return props;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getDir() {
        return dir;
    }

    public void setDir(File dir) {
        this.dir = dir;
    }

    protected void setVersionProperties(Properties versionProps) {
        log.debug(getName() + " setting version from properties");

        // A key absent from the file gives null, which becomes an unset Version or a null hash, so
        // a file holding only CURRENT_VERSION leaves the other three versions unset.
        String updatedVersion = (String) versionProps.get(PropKey.UPDATED_VERSION.name());
        String newVersion = (String) versionProps.get(PropKey.NEW_VERSION.name());
        String currentVersion = (String) versionProps.get(PropKey.CURRENT_VERSION.name());
        String previousVersion = (String) versionProps.get(PropKey.PREVIOUS_VERSION.name());
        String newHash = (String) versionProps.get(PropKey.NEW_DESCRIPTION_HASH.name());
        String currentHash = (String) versionProps.get(PropKey.CURRENT_DESCRIPTION_HASH.name());
        String previousHash = (String) versionProps.get(PropKey.PREVIOUS_DESCRIPTION_HASH.name());

        setUpdatedVersion(new Version(updatedVersion));
        setNewVersion(new Version(newVersion));
        setCurrentVersion(new Version(currentVersion));
        setPreviousVersion(new Version(previousVersion));
        setNewVersionDescriptionHash(newHash);
        setCurrentVersionDescriptionHash(currentHash);
        setPreviousVersionDescriptionHash(previousHash);

        log.debug(getName() + " new version set to " + getNewVersion().get());
        log.debug(getName() + " current version set to " + getCurrentVersion().get());
        log.debug(getName() + " previous version set to " + getPreviousVersion().get());

    }

    public Version getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(Version newVersion) {
        this.newVersion = newVersion;
    }

    public Version getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(Version currentVersion) {
        this.currentVersion = currentVersion;
    }

    public Version getPreviousVersion() {
        return previousVersion;
    }

    public void setPreviousVersion(Version previousVersion) {
        this.previousVersion = previousVersion;
    }

    /**
     * Lists commits made to the project after the last release and saves these comments. Records an error if there
     * are commits but no new version has been set
     */
    public void retrieveCommitComments() {
        Set<String> comments = gitHandler.extractCommitComments(getDir());
        // The error is only recorded, not thrown, and the comments are still kept below so they
        // can be reported either way.
        if (comments.size() > 0 && !hasNewVersion()) {
            errors.add(name + ": Commits have been made to the develop branch since last release, but"
                    + " no 'new' version has been entered in " + ProjectRecord.FileName.VERSION_PROPERTIES);
        }
        commitComments.addAll(comments);

    }

    public boolean hasNewVersion() {
        return newVersion.isNotNullValue();
    }

    public void addCompileDependant(ProjectRecord dependant) {
        compileDependants.add(dependant);
    }

    public void addTestCompileDependant(ProjectRecord dependant) {
        testCompileDependants.add(dependant);
    }

    /**
     * Only a record whose own version changed starts propagation, so call this on each record
     * after all dependants have been linked with addCompileDependant and addTestCompileDependant.
     */
    public void processChange() {
        if (hasChangedVersion()) {
            compileDependants.forEach(d -> d.compileDependencyChanged(this));
            testCompileDependants.forEach(d -> d.testCompileDependencyChanged(this));
        }
    }

    /**
     * Gives a patch bump only when this record has neither an updated nor a new version. The bump
     * is incrementPatchVersion applied to a new Version built from the current value, so current
     * stays as it was. It does not notify its own dependants, so a test-only dependency change
     * stops here.
     */
    private void testCompileDependencyChanged(ProjectRecord dependency) {

        if (!hasChangedVersion() && updatedVersion.isNullValue()) {
            updatedVersion = new Version(currentVersion.get());
            updatedVersion.incrementPatchVersion();
        }
        versionUpdateComments.add("test compile dependency version changed to: " + dependency.getName() + ":"
                + dependency.finalVersion());
    }

    /**
     * A hand-entered new version wins, so such a record only adds the comment. Otherwise it takes
     * a patch bump, keeping any updated version it already has, and passes the change on to its
     * own dependants. So if A feeds B and B feeds C, a new version on A bumps both B and C. The
     * comment names the dependency's finalVersion at the time of the call.
     */
    private void compileDependencyChanged(ProjectRecord dependency) {

        if (!hasNewVersion()) {
            if (updatedVersion.isNullValue()) {
                updatedVersion = new Version(currentVersion.get());
                updatedVersion.incrementPatchVersion();
            }

            compileDependants.forEach(d -> d.compileDependencyChanged(this));
            testCompileDependants.forEach(d -> d.testCompileDependencyChanged(this));
        }
        versionUpdateComments.add("compile dependency version changed to: " + dependency.getName() + ":"
                + dependency.finalVersion());
    }

    /**
     * Overwrites version.properties with all seven keys, then stages the file with git.
     */
    public void writeVersionPropertiesFile() {
        Properties props = new Properties();
        props.put(PropKey.UPDATED_VERSION.name(), updatedVersion.get());
        props.put(PropKey.NEW_VERSION.name(), newVersion.get());
        props.put(PropKey.CURRENT_VERSION.name(), currentVersion.get());
        props.put(PropKey.PREVIOUS_VERSION.name(), previousVersion.get());
        // Properties is backed by a Hashtable, which rejects null values, so unset hashes are
        // written as empty strings; after a reload they come back as empty strings rather than
        // null.
        props.put(PropKey.NEW_DESCRIPTION_HASH.name(), newVersionDescriptionHash());
        props.put(PropKey.CURRENT_DESCRIPTION_HASH.name(), currentVersionDescriptionHash());
        props.put(PropKey.PREVIOUS_DESCRIPTION_HASH.name(), previousVersionDescriptionHash());
        File versionFile = versionPropertiesFile();
        try {
            FileOutputStream fw = new FileOutputStream(versionFile, false);
            props.store(fw, "written by automated build - only the new version should be amended by hand");

            // Staging happens only after store returns; a failure in either step becomes a
            // GradleException.
            gitHandler.addFileToGit(getDir(), versionFile.getName());

        } catch (IOException e) {
            throw new GradleException("Unable to write version file", e);
        }

    }

    private String newVersionDescriptionHash() {
        return newVersionDescriptionHash == null ? "" : newVersionDescriptionHash;
    }

    private String currentVersionDescriptionHash() {
        return currentVersionDescriptionHash == null ? "" : currentVersionDescriptionHash;
    }

    private String previousVersionDescriptionHash() {
        return previousVersionDescriptionHash == null ? "" : previousVersionDescriptionHash;
    }

    /**
     * Same path that loadVersionProperties reads from.
     */
    public File versionPropertiesFile() {
        return new File(getDir(), FileName.VERSION_PROPERTIES.getFileName());
    }

    private boolean hasPreviousVersionDescriptionHash() {
        return previousVersionDescriptionHash != null;
    }

    private boolean hasCurrentVersionDescriptionHash() {
        return currentVersionDescriptionHash != null;
    }

    private boolean hasNewVersionDescriptionHash() {
        return newVersionDescriptionHash != null;
    }

    public boolean hasPreviousVersion() {
        return previousVersion.isNotNullValue();
    }

    public boolean hasCurrentVersion() {
        return currentVersion.isNotNullValue();
    }

    public boolean hasUpdatedVersion() {
        return updatedVersion.isNotNullValue();
    }

    /**
     * Linear scan by name that returns true on the first match; hasTestCompileDependant below
     * works the same way on the test list.
     */
    public boolean hasCompileDependant(String projectName) {
        for (ProjectRecord compileDependant : compileDependants) {
            if (compileDependant.getName()
                                .equals(projectName)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTestCompileDependant(String projectName) {
        for (ProjectRecord testCompileDependant : testCompileDependants) {
            if (testCompileDependant.getName()
                                    .equals(projectName)) {
                return true;
            }
        }
        return false;
    }

    public int numberOfCompileDependants() {
        return compileDependants.size();
    }

    public int numberOfTestCompileDependants() {
        return testCompileDependants.size();
    }

    public File releaseNotesFile() {
        return new File(getDir(), FileName.RELEASE_NOTES.getFileName());
    }

    public File versionDescriptionFile() {
        return new File(getDir(), FileName.VERSION_DESCRIPTION.getFileName());
    }

    public Logger getLog() {
        return log;
    }

    public void setLog(Logger log) {
        this.log = log;
    }

    /**
     * The final version must be taken before the fields shift, because finalVersion may return the
     * current version itself. Example: previous 1.0.0, current 1.1.0, new 1.2.0 and no updated
     * version give previous 1.1.0, current 1.2.0, with new and updated unset.
     */
    public Version moveToNewRelease() {
        Version finalV = finalVersion();
        previousVersion = currentVersion;
        currentVersion = finalV;
        newVersion = new Version(null);
        updatedVersion = new Version(null);
        return currentVersion;
    }

    /**
     * Precedence is updated, then new, then current, then previous, so an automatic bump overrides
     * a hand-entered new version. Throws when all four are unset, and needs log to have been set.
     */
    public Version finalVersion() {
        log.debug("Composing final version");
        // first check to see if an updated version has been arrived at
        if (updatedVersion.isNotNullValue()) {
            return updatedVersion;
        }

        // else, was a new version set?
        if (newVersion.isNotNullValue()) {
            return newVersion;
        }

        // else keep the current version
        if (currentVersion.isNotNullValue()) {
            return currentVersion;
        }

        // else fall back to the previous version
        if (previousVersion.isNotNullValue()) {
            return previousVersion;
        }

        throw new GradleException("Invalid versions in " + getName());
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
