/*
 * Writes default-scope values for m2e core preferences, turning offline mode on and index updates
 * off; the user-settings key gets no default here.
 */
package com.velrerix.training.workspace.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Class used to initialize default preference values for the m2e plugin.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    public static final String M2_OFFLINE = "eclipse.m2.offline";
    public static final String M2_USER_SETTINGS_FILE = "eclipse.m2.userSettingsFile";
    public static final String M2_UPDATE_INDEXES = "eclipse.m2.updateIndexes";

    @Override
    public void initializeDefaultPreferences() {
    	 // The node belongs to m2e core, not this plugin, so these defaults are what the import
    	 // page's offline checkbox shows when it calls loadDefault.
    	 IEclipsePreferences node = new DefaultScope().getNode("org.eclipse.m2e.core");
         node.putBoolean(M2_OFFLINE, true);
         node.putBoolean(M2_UPDATE_INDEXES, false);

    }
}
