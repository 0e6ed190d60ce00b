/*
 * Holds one issue's number, URL and link, each set through setters, and sorts by number alone, so
 * two issues with the same number compare as equal even when their URLs differ.
 */
package uk.q3c.gradle;

/**
 * A GitHub issue referenced in a commit comment, ordered by issue number
 */
public class GitHubIssue implements Comparable<GitHubIssue> {

    private int issueNumber;
    private String issueUrl;
    private String issueLink;

    public void setIssueNumber(int issueNumber) {
        this.issueNumber = issueNumber;
    }

    public String getIssueUrl() {
        return issueUrl;
    }

    public void setIssueUrl(String issueUrl) {
        this.issueUrl = issueUrl;
    }

    public String getIssueLink() {
        return issueLink;
    }

    public void setIssueLink(String issueLink) {
        this.issueLink = issueLink;
    }

    @Override
    public int compareTo(GitHubIssue other) {
        // Integer.compare avoids the overflow that subtracting numbers of opposite sign could
        // cause.
        return Integer.compare(issueNumber, other.issueNumber);
    }
}
