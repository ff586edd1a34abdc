/*
 * Stand-in for WST's SSEUIPlugin, which no registry here serves: the bundle's activator, whose
 * plug-in preferences (getPluginPreferences, savePluginPreferences) are inherited from Plugin.
 */
package org.eclipse.wst.sse.ui.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class SSEUIPlugin extends Plugin {

	private static SSEUIPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public static SSEUIPlugin getDefault() {
		return plugin;
	}
}
