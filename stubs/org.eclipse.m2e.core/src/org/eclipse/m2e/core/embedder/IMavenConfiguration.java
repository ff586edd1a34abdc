/*
 * Stand-in for m2e's IMavenConfiguration, which no registry here serves: only the member that the
 * training plug-in calls.
 */
package org.eclipse.m2e.core.embedder;

import org.eclipse.core.runtime.CoreException;

public interface IMavenConfiguration {

	/**
	 * Makes the given settings.xml Maven's user settings file.
	 */
	void setUserSettingsFile(String settingsFile) throws CoreException;
}
