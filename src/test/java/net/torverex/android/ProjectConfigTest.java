/*
 * Checks how ProjectConfig picks its server from the static project and environment. For an
 * unknown project it answers null. The first answer for a known project sticks even when the
 * environment changes. An empty actual server lets the answer be worked out again, and a set one
 * is returned as is.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectConfigTest {

	@Test
	public void serverFollowsProjectAndEnvironmentUntilCached() {
		// The config is static and shared by all tests, so a server left by an earlier test is
		// dropped first.
		ProjectConfig.SetActualServer(null);
		ProjectConfig.setProject(ProjectConfig.Project.unknown);
		assertNull(ProjectConfig.getServer());

		ProjectConfig.setProject(ProjectConfig.Project.scenery);
		ProjectConfig.setEnvironment(ProjectConfig.Environment.test);
		assertEquals("project-b-test.example", ProjectConfig.getServer());
		ProjectConfig.setEnvironment(ProjectConfig.Environment.formal);
		// This is still the test host although the environment is now formal, because the answer
		// from the first lookup is kept.
		assertEquals("project-b-test.example", ProjectConfig.getServer());

		// An empty server makes the next lookup recompute, here from torverex with the formal
		// environment still set.
		ProjectConfig.SetActualServer("");
		ProjectConfig.setProject(ProjectConfig.Project.torverex);
		assertEquals("project-a.example", ProjectConfig.getServer());
		assertEquals("project-a-test.example", ProjectConfig.getTestServer());

		ProjectConfig.SetActualServer("server.example");
		assertEquals("server.example", ProjectConfig.getServer());
		// Resets to null so later tests work the server out from project and environment again.
		ProjectConfig.SetActualServer(null);
	}
}
