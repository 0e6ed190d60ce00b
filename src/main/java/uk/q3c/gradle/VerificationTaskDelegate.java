package uk.q3c.gradle;

import org.gradle.api.GradleException;

/**
 * Verifies that each project is on the develop branch with nothing uncommitted, and that its version.properties can
 * be read and any new version is later than the current version
 */
public class VerificationTaskDelegate extends TaskDelegateBase {

    private GitHandler gitHandler;

    public VerificationTaskDelegate(GitHandler gitHandler) {
        this.gitHandler = gitHandler;
    }

    @Override
    public void execute() {
        log.info("Verifying projects");
        projects.forEach((k, v) -> {
            try {
                v.collectVersionProperties();
            } catch (GradleException e) {
                check(k, false, e.getMessage());
                return;
            }
            String branch = gitHandler.currentBranch(v.getDir());
            check(k, "develop".equals(branch), "should be on branch 'develop' but is on '" + branch + "'");
            check(k, !gitHandler.hasUncommittedChanges(v.getDir()), "has uncommitted changes");
            check(k, !v.hasNewVersion() || v.getNewVersion()
                                            .isLaterThan(v.getCurrentVersion()),
                  "new version " + v.getNewVersion() + " is not later than current version " + v.getCurrentVersion());
        });
        if (hasErrors()) {
            throw new GradleException("Verification failed:\n" + String.join("\n", errors));
        }
    }
}
