/*
 * Preference page that edits the working-sets descriptor file, the local Maven repository
 * directory and the open-on-startup flag through field editors bound to this plugin's store.
 */
package com.velrerix.training.workspace.preferences;

import com.velrerix.training.workspace.WorkspacePlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class WorkspacePreferencePage extends FieldEditorPreferencePage  implements IWorkbenchPreferencePage {

	public WorkspacePreferencePage() {
		// GRID lays each editor out as grid columns, with label, text and browse button side by
		// side.
		super(FieldEditorPreferencePage.GRID);
		// This is the same store the import wizard page loads from, so paths saved here prefill
		// the wizard.
		setPreferenceStore(WorkspacePlugin.getDefault().getPreferenceStore());
		setDescription("Preference page for workspace settings");
	}
	
	@Override
	public void createFieldEditors() {
        FileFieldEditor file = new FileFieldEditor(PreferenceConstants.P_PATH,
				"Workingsets Descriptor file", getFieldEditorParent());
		// Limits the browse dialog to files matching *.properties.
		file.setFileExtensions(new String[]{"*.properties"});		
		addField(file);
		
		DirectoryFieldEditor directoryEditor = new DirectoryFieldEditor(PreferenceConstants.P_REPO,
				"Local Maven Repository directory", getFieldEditorParent());
		addField(directoryEditor);
		
		BooleanFieldEditor onStartEditor = new BooleanFieldEditor(PreferenceConstants.P_ONSTARTUP,"Open Wizard on StartUp", getFieldEditorParent());
		addField(onStartEditor);
	}

	/**
	 * Nothing to initialise, since the store is already set in the constructor.
	 */
	public void init(IWorkbench workbench) { }
}
