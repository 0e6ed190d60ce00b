package uk.q3c.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Plugin which creates the verification, prepare release and release tasks
 */
public class Q3CPlugin implements Plugin<Project> {

	@Override
	public void apply(Project target) {
		target.getTasks().create(VerificationTask.class.getSimpleName(), VerificationTask.class);
		target.getTasks().create(PrepareReleaseTask.class.getSimpleName(), PrepareReleaseTask.class);
		target.getTasks().create(ReleaseTask.class.getSimpleName(), ReleaseTask.class);
	}

}
