/*
 * Stand-in for m2e's MavenPlugin, which no registry here serves: only the member that the training
 * plug-in calls. The configuration keeps its settings in m2e's own preference node.
 */
package org.eclipse.m2e.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.m2e.core.embedder.IMavenConfiguration;
import org.osgi.service.prefs.BackingStoreException;

public class MavenPlugin {

	public static IMavenConfiguration getMavenConfiguration() {
		return new IMavenConfiguration() {
			public void setUserSettingsFile(String settingsFile) throws CoreException {
				IEclipsePreferences node = InstanceScope.INSTANCE.getNode("org.eclipse.m2e.core");
				node.put("eclipse.m2.userSettingsFile", settingsFile);
				try {
					node.flush();
				} catch (BackingStoreException e) {
					throw new CoreException(Status.error("Could not save the user settings file", e));
				}
			}
		};
	}
}
