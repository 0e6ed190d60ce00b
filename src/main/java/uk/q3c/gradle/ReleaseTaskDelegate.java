/*
 * Runs a release across every project record. It first runs verification, which shares this
 * delegate's configuration, and then collects version properties. It then finalises and commits
 * each project's version.properties, checks out master, fast-forward merges develop and tags
 * projects whose version advanced. Each step finishes for all projects before the next one starts,
 * so a failure part way through leaves the earlier steps done on every project.
 */
package uk.q3c.gradle;

public class ReleaseTaskDelegate extends TaskDelegateBase {

  private GitHandler gitHandler;

  private VerificationTaskDelegate verificationTaskDelegate;

  public ReleaseTaskDelegate(VerificationTaskDelegate verificationTaskDelegate, GitHandler gitHandler) {
    this.verificationTaskDelegate = verificationTaskDelegate;
    this.gitHandler = gitHandler;

  }

  @Override
  public void execute() {
    // Verification gets the same project map that the later steps use, so it checks the records
    // that are then finalised.
    verificationTaskDelegate.configureFrom(this);
    verificationTaskDelegate.execute();
    log.info("Preparing project records");
    projects.forEach((k, v) -> v.collectVersionProperties());
    // finalise version.properties
    log.info("finalising version.properties");
    finaliseReleasePropertiesFiles();
    // git checkout master
    log.info("Switching to master");
    switchToMaster();
    // git merge - only fast forward
    log.info("Merging develop into master");
    mergeToMaster();
    // git tag
    log.info("Tagging");
    tagIt();

  }

  private void tagIt() {
    getProjects().values()
                 .forEach(p -> {
                   // A project whose current version is not later than its previous version is
                   // committed and merged but left untagged.
                   if (p.getCurrentVersion()
                                .isLaterThan(p.getPreviousVersion())) {
                     gitHandler.tag(p.getDir(), p.getCurrentVersion()
                                                 .get());
                   }
                 });

  }

  private void switchToMaster() {
    getProjects().values()
                 .forEach(p -> gitHandler.checkout(p.getDir(), "master"));

  }

  private void finaliseReleasePropertiesFiles() {
    getProjects().values()
                 .forEach(p -> {
                   p.moveToNewRelease();
                   p.writeVersionPropertiesFile();
                   gitHandler.commit(p.getDir(), "Released, see tag for version");
                 });
  }

  public void mergeToMaster() {
    getProjects().values()
                 .forEach(p -> {

                   // Fast-forward only, so master never gets a merge commit from this step.
                   gitHandler.mergeBranch_FastForwardOnly(p.getDir(), "develop");
                 });
  }

}
