/*
 * Preference keys stored in this plugin's preference store, which both the preference page and the
 * import wizard read and write.
 */
package com.velrerix.training.workspace.preferences;

public class PreferenceConstants {
    public static final String P_PATH = "com.velrerix.training.workingsetsDescriptor";

    public static final String P_REPO = "com.velrerix.training.localRepositoryDir";
    
    public static final String P_ONSTARTUP = "com.velrerix.training.openOnStartUp";
    }
