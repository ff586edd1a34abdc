package com.velrerix.training.workspace;

import com.velrerix.training.workspace.preferences.PreferenceConstants;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. Its preference store is shared by the preference page, the wizard page
 * and StartHandler; preferences.ini makes open-on-startup true until an import clears it.
 */
public class WorkspacePlugin extends AbstractUIPlugin {

	private static WorkspacePlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static WorkspacePlugin getDefault() {
		return plugin;
	}

	/**
	 * Whether the next start imports the courseware or opens the ImportWizard.
	 */
	public static boolean isOpenOnStartUp() {
		return getDefault().getPreferenceStore().getBoolean(PreferenceConstants.P_ONSTARTUP);
	}
}
