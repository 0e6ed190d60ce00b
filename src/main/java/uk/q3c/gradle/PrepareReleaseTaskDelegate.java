/*
 * Prepares a release across every project record: it first runs the verification delegate, then
 * prepares the records, processes version changes and writes version properties where a version
 * was updated. Each stage runs over all projects before the next begins. Release notes and a
 * README are then generated for projects whose version changed; these steps read final versions,
 * so they must come after the version stages. Changed projects are committed through the git
 * handler and a fixed-column report is printed. Errors are collected here and merged with those of
 * the verification delegate and each project record.
 */
package uk.q3c.gradle;

import com.jcabi.http.Response;
import com.jcabi.http.request.JdkRequest;
import com.jcabi.http.response.JsonResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.gradle.api.GradleException;
import org.gradle.api.artifacts.Dependency;

import uk.q3c.github.Readme;

public class PrepareReleaseTaskDelegate extends TaskDelegateBase {


    /**
     * Length of the report buffer at the end of the last finished row; fill() measures column
     * offsets from here, so it is reset at the start of report() and updated after every row.
     */
    private int completedLines;
    /**
     * Compared against the lower-cased token just before an issue reference; only whole words
     * match, so "Fixes:" with a colon would not count.
     */
    private List<String> fixWords = Arrays.asList("fix", "close", "resolve", "fixes", "closes", "resolves",
                                                        "fixed", "closed",
                                                        "resolved");
    private GitHandler gitHandler;
    private VerificationTaskDelegate verificationDelegate;


    public PrepareReleaseTaskDelegate(GitHandler gitHandler, VerificationTaskDelegate verificationDelegate) {
        this.gitHandler = gitHandler;
        this.verificationDelegate = verificationDelegate;
    }

    @Override
    public void execute() {
        // Verification is configured from this delegate's own settings and runs before any project
        // record is changed.
        verificationDelegate.configureFrom(this);
        verificationDelegate.execute();

        log.info("Preparing project records");
        projects.forEach((k, v) -> v.prepare());
        log.info("Processing changes to versions");
        projects.forEach((k, v) -> v.processChange());
        log.info("Writing version properties files");
        projects.forEach((k, v) -> {
            if (v.hasUpdatedVersion()) {
                v.writeVersionPropertiesFile();
            }
        });

        log.info("creating release notes ");
        // at this point no more changes to version.properties are expected
        createReleaseNotes();
        log.info("creating README");
        createReadme();

        log.info("Committing release notes and version.properties");
        projects.forEach((k, v) -> {
            if (v.hasChangedVersion()) {
                gitHandler.commit(v.getDir(), "Release notes and version.properties generated");
            }
        });

        log.info("Generating report");
        report();

    }

    /**
     * An IOException here is wrapped in a GradleException and stops the build, unlike release
     * notes, which record an error and carry on.
     */
    private void createReadme() {
        projects.forEach((k, v) -> {
            if (versionHasChanged(k)) {
                Readme readme = new Readme(v);
                try {
                    readme.execute();
                    gitHandler.addFileToGit(v.getDir(), "README.md");
                } catch (IOException e) {
                    throw new GradleException("Unable to process README", e);
                }
            }
        });
    }

    /**
     * Generate a release notes file for every project whose version has changed
     */
    public void createReleaseNotes() {
        // Failure for one project is recorded in errors and the loop moves on to the next project.
        for (String projectName : getProjectNames()) {
            try {
                ProjectRecord projectRecord = projects.get(projectName);
                if (versionHasChanged(projectName)) {
                    File f = projectRecord.releaseNotesFile();
                    List<String> lines = new ArrayList<>();
                    // A TreeSet keeps fixes sorted and drops duplicates, so an issue named in both
                    // the summary and the full comment is listed once.
                    Set<GitHubIssue> fixes = new TreeSet<>();
                    // expanded commit summaries, commit comments and version update comments
                    List<String> expandedCommitSummaries = new ArrayList<>();
                    List<String> expandedCommitComments = new ArrayList<>();
                    List<String> expandedUpdateComments = new ArrayList<>();

                    for (String comment : projects.get(projectName).getCommitComments()) {
                        // The first line is expanded on its own as well as within the full
                        // comment; both passes add to the same fixes set.
                        String summary = comment.split("\n")[0];
                        expandedCommitSummaries.add(expandIssueReferences(summary, projectName, fixes));
                        // Emphasis is added before expansion; expandIssueReferences strips a
                        // trailing "*" from tokens, so a summary ending in "#12" becomes "#12*"
                        // and is still matched.
                        comment = emphasiseCommentSummary(comment);
                        expandedCommitComments.add(expandIssueReferences(comment, projectName, fixes));
                    }
                    for (String comment : projects.get(projectName).getVersionUpdateComments()) {
                        expandedUpdateComments.add(expandIssueReferences(comment, projectName, fixes));
                    }

                    // Produces, for example, "### Release Notes for core 1.2.0" using the final
                    // version.
                    lines.add("### Release Notes for " + projectName + " " + finalVersion(projectName));
                    lines.add("");
                    lines.add(getVersionDescription(projectName));
                    lines.add("");
                    lines.add("#### Change log");
                    lines.add("");
                    // Each fix line triggers an HTTP request to GitHub for the issue title.
                    fixes.forEach(fix -> lines.add("-   " + fix.getIssueLink() + ": " +
                                                           issueTitle(fix, projectName)));

                    lines.add("");
                    lines.add("");
                    lines.add("#### Dependency changes");
                    lines.add("");
                    expandedUpdateComments.forEach(c -> lines.add("   " + c));

                    lines.add("");
                    lines.add("#### Detail");
                    lines.add("");
                    expandedCommitComments.forEach(c -> {
                        lines.add(c);
                        lines.add("");
                        lines.add("---");
                    });

                    // Any existing release notes file is overwritten, then added to git in the
                    // project directory.
                    FileUtils.writeLines(f, lines);
                    gitHandler.addFileToGit(projectRecord.getDir(), f.getName());
                }
            } catch (IOException e) {
                errors.add("Unable to create release notes file for " + projectName);
            }
        }
    }

    /**
     * Wraps only the first line in asterisks: "Fix #3\nmore" becomes "*Fix #3*\nmore"; a
     * single-line comment is returned unchanged.
     */
    public String emphasiseCommentSummary(String comment) {
        if (comment.contains("\n")) {
            int eol = comment.indexOf("\n");
            return "*" + comment.substring(0, eol) + "*" + comment.substring(eol);
        }
        return comment;

    }

    private String getVersionDescription(String project) {
        File file = projects.get(project)
                            .versionDescriptionFile();
        try {
            // The whole description file becomes one line of the notes; a read failure aborts the
            // build rather than being recorded as an error.
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            throw new GradleException("Unable to read version description " + file.getAbsolutePath());

        }
    }

    /**
     * Converts an issue URL into a title for the issue
     *
     * @return the issue title
     */
    public String issueTitle(GitHubIssue issue, String projectName) {

        String uri = issue.getIssueUrl()
                          .replace("https://github.com",
                                   System.getProperty("githubApi", "https://api.github.com/repos"));
        try {

            Response response = new JdkRequest(uri)
                    .header("Accept", "application/json")
                    .fetch();

            // A missing issue yields placeholder text instead of failing; any other failure,
            // including a response without a title, throws.
            if (response.status() == 404) {
                return "Invalid issue number or uri.   " + uri;
            }

            return response
                    .as(JsonResponse.class)
                    .json()
                    .readObject()
                    .getString("title");
        } catch (Exception e) {
            throw new GradleException("Unable to read issue title from Github", e);
        }

    }

    /**
     * Expands issue references (#12 or user/repo#12) in the comment into markdown links. References to this project
     * which follow a fix word are added to {@code fixes}.
     *
     * @return the comment with issue references expanded
     */
    public String expandIssueReferences(String comment, String projectName, Set<GitHubIssue> fixes) {

        String gitHub = "https://github.com/";

        // The default StrTokenizer splits on whitespace, so each word of a multi-line comment
        // becomes a token.
        StrTokenizer tokenizer = new StrTokenizer(comment);
        List<String> tokenList = tokenizer.getTokenList();
        String expandedComment = comment;
        for (int i = 0; i < tokenList.size(); i++) {
            String token = tokenList.get(i);
            if (token.contains("#")) {
                // may have more than one match in the comment, so target exact token for replacement
                token = StringUtils.removeEnd(token, ".");
                token = StringUtils.removeEnd(token, ",");
                token = StringUtils.removeEnd(token, "*");
                String expandedToken = "";
                StringBuilder issueUrl = new StringBuilder();
                GitHubIssue issue = new GitHubIssue();
                String userRepo = null;
                // Used when a reference gives no owner, as in "#12" or "repo#12".
                String user = "sampleuser";
                String repo = projectName;
                boolean isIssueReference = false;

                int index = token.indexOf('#');
                try {
                    // Only a whole integer after the first '#' marks a reference; "#12" and
                    // "owner/repo#12" pass, while "C#" or "#abc" are skipped.
                    Integer.parseInt(token.substring(index + 1));
                    isIssueReference = true;
                } catch (NumberFormatException nfe) {
                    isIssueReference = false;
                }

                if (isIssueReference) {
                    String issueNumber;
                    if (token.startsWith("#")) {
                        issueNumber = token.substring(1);
                    } else {
                        // "owner/repo#7" gives user "owner", repo "repo", issue 7; "repo#7" keeps
                        // the default user.
                        String[] s = token.split("#");
                        userRepo = s[0];
                        issueNumber = s[1];
                        s = userRepo.split("/");
                        if (s.length > 1) {
                            user = s[0];
                        }
                        repo = s[s.length - 1];
                    }
                    issueNumber = StringUtils.removeEnd(issueNumber, ".");
                    issueNumber = StringUtils.removeEnd(issueNumber, ",");
                    issueNumber = StringUtils.removeEnd(issueNumber, ";");
                    issue.setIssueNumber(Integer.parseInt(issueNumber));

                    issueUrl.append(gitHub);
                    issueUrl.append(user);
                    issueUrl.append("/");
                    issueUrl.append(repo);
                    issueUrl.append("/issues/");
                    issueUrl.append(issueNumber);

                    issue.setIssueUrl(issueUrl.toString());
                    String linkText = (projectName.equals(repo)) ? "" : repo + " ";
                    expandedToken = "[" + linkText + issueNumber + "](" + issueUrl.toString() + ")";
                    issue.setIssueLink(expandedToken);

                    // replace all occurrences (includes the title) - the whole issue number is referenced in case some other numeric value gets
                    // tagged with #
                    expandedComment = expandedComment.replaceAll("(?<!\\S)" + Pattern.quote(token) + "(?!\\d)",
                                                                 Matcher.quoteReplacement(expandedToken));

                    // if the previous token is a word that would cause issue to be closed, add it to the fixes list
                    if (i > 0 && isFixWord(tokenList.get(i - 1))) {
                        if (projectName.equals(
                                repo)) {
                            // only include for fixes in this repo
                            fixes.add(issue);
                        }
                    }
                }
            }
        } // each token
        return expandedComment;
    }

    private boolean isFixWord(String token) {
        return (fixWords.contains(token.toLowerCase()));
    }

    @Override
    public List<String> getErrors() {
        // Copies this delegate's errors so adding the others leaves the original list untouched.
        ArrayList<String> combinedErrors = new ArrayList<>(errors);
        combinedErrors.addAll(verificationDelegate.getErrors());
        projects.forEach((k, v) -> combinedErrors.addAll(v.getErrors()));
        return combinedErrors;
    }


    public void report() {

        System.out.println("\n\n =========================== report =========================\n");

        StringBuilder buf = new StringBuilder();
        // Header row uses the same column positions as the data rows.
        completedLines = 0;

        buf.append("project");
        fill(buf, 1);

        buf.append("previous");
        fill(buf, 2);

        buf.append("current");
        fill(buf, 3);

        buf.append("new");
        fill(buf, 4);

        buf.append("updated");
        fill(buf, 5);

        buf.append("final");
        fill(buf, 6);

        buf.append("\n");
        completedLines = buf.length();

        for (ProjectRecord project : getProjects().values()) {

            String suffix = "";
            // A new version takes precedence, so a project with both flags shows a single "*".
            if (project.hasNewVersion()) {
                suffix = "*";
            } else if (project.hasUpdatedVersion()) {
                suffix = "**";
            }

            buf.append(project.getName());
            buf.append(suffix);
            fill(buf, 1);

            buf.append(project.getPreviousVersion()
                              .get());
            fill(buf, 2);

            buf.append(project.getCurrentVersion()
                              .get());
            fill(buf, 3);

            buf.append(project.getNewVersion()
                              .get());
            fill(buf, 4);

            buf.append(project.getUpdatedVersion()
                              .get());
            fill(buf, 5);

            buf.append(project.finalVersion()
                              .get());
            fill(buf, 6);

            buf.append("\n");
            completedLines = buf.length();

        }

        buf.append("\n\n '*' version has been specified by 'newRelease.properties'. \n" +
                           "** has been updated because it has a dependency which has changed version\n");
        System.out.println(buf.toString());
        System.out.println("\n\n ========================= report end ========================\n");
    }

    private void fill(StringBuilder buf, int colIndex) {
        // Absolute start positions of each column within a row; for a name "core" of length 4,
        // fill(buf, 1) adds 16 spaces to reach position 20. Text that already reaches or passes
        // the next boundary throws instead of misaligning.
        int[] columns = new int[]{0, 20, 36, 48, 56, 68, 80};
        int fillCount = columns[colIndex] - (buf.length() - completedLines);
        if (fillCount <= 0) {
            throw new RuntimeException("Reports column " + colIndex + " needs to be wider");
        }
        buf.append(StringUtils.repeat(" ", fillCount));
    }


    /**
     * Note that this applies to all projects, if multiple projects depend upon {@code dependency} they will all be
     * passed. This method only records dependencies which are themselves projects and ignores the rest
     */
    public void addCompileDependency(String projectName, Dependency dependency) {
        // The dependency is looked up by name among the project records; external dependencies
        // return null and are ignored. The dependant is recorded on the dependency's record, not
        // on the depending project's record.
        ProjectRecord d = projects.get(dependency.getName());

        if (d != null) {
            d.addCompileDependant(projects.get(projectName));
        }
    }

    /**
     * Same lookup as for compile dependencies, recorded as a test-compile dependant.
     */
    public void addTestCompileDependency(String projectName, Dependency dependency) {
        ProjectRecord d = projects.get(dependency.getName());

        if (d != null) {
            d.addTestCompileDependant(projects.get(projectName));
        }
    }


    public VerificationTaskDelegate getVerificationTask() {
        return verificationDelegate;
    }
}
