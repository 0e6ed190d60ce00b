/*
 * Gradle task action that builds a release delegate, backed by a verification delegate and git
 * handlers, and runs it.
 */
package uk.q3c.gradle;

import org.gradle.api.tasks.TaskAction;

public class ReleaseTask extends DelegatedTask<ReleaseTaskDelegate> {

	@TaskAction
	public void release() {

		ReleaseTaskDelegate delegate = new ReleaseTaskDelegate(new VerificationTaskDelegate(new GitHandler()), new GitHandler());
		setDelegate(delegate);
		delegate.execute();

	}

}
