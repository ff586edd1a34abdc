/*
 * Opens the plug-in's preference page without blocking, fills its two text fields and its
 * checkbox, checks validation, and then checks that Apply and Close wrote the values into the
 * plug-in's preference store. The second test checks the plug-in's default for open-on-startup and
 * the defaults that reading it is expected to set in m2e's default scope.
 */
package com.velrerix.training.workspace.preferences;

import static com.velrerix.training.WorkbenchDriver.checkbox;
import static com.velrerix.training.WorkbenchDriver.find;
import static com.velrerix.training.WorkbenchDriver.press;
import static com.velrerix.training.WorkbenchDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrerix.training.workspace.WorkspacePlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The preference page in Window > Preferences, and the plug-in's defaults.
 */
public class WorkspacePreferencePageTest {

	@Test
	public void keepsItsFieldsInThePlugInsStore(@TempDir Path temp) throws Exception {
		// An empty file is enough here; the page must accept the path, because Apply and Close
		// must be enabled later.
		Path descriptor = Files.createFile(temp.resolve("workingsets.properties"));
		IPreferenceStore store = WorkspacePlugin.getDefault().getPreferenceStore();
		// Set to true so that the checkbox starts ticked.
		store.setValue(PreferenceConstants.P_ONSTARTUP, true);
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
				"com.velrerix.training.workspace.preferences.WorkspacePreferencePage", null, null);
		// Without blocking, open returns at once and the test goes on to drive the page on the
		// same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		PreferencePage page = (PreferencePage) dialog.getSelectedPage();
		List<Text> fields = find(page.getControl(), Text.class);
		// Fields are taken by their order in the widget tree: the first is the working-set
		// descriptor, the second the repository.
		type(fields.get(0), descriptor.toString());
		type(fields.get(1), temp.resolve("missing").toString());
		// A repository folder that does not exist must make the page invalid.
		assertFalse(page.isValid());
		type(fields.get(1), temp.toString());
		Button onStartUp = checkbox(page.getControl());
		assertTrue(onStartUp.getSelection());
		// press both flips the selection and sends the Selection event, so the page sees the box
		// unticked.
		press(onStartUp);
		// press asserts that the button is enabled, which also proves the page is valid again once
		// an existing folder is typed.
		press(dialog.getShell(), "Apply and Close");
		assertEquals(descriptor.toString(), store.getString(PreferenceConstants.P_PATH));
		assertEquals(temp.toString(), store.getString(PreferenceConstants.P_REPO));
		assertFalse(WorkspacePlugin.isOpenOnStartUp());
	}

	@Test
	public void setsTheDefaultsOfM2eOnceThePlugInsDefaultsAreRead() {
		assertTrue(WorkspacePlugin.getDefault().getPreferenceStore().getDefaultBoolean(PreferenceConstants.P_ONSTARTUP));
		IEclipsePreferences m2e = DefaultScope.INSTANCE.getNode("org.eclipse.m2e.core");
		// Each fallback is the opposite of the expected value, so a missing key fails the
		// assertion.
		assertTrue(m2e.getBoolean(PreferenceInitializer.M2_OFFLINE, false));
		assertFalse(m2e.getBoolean(PreferenceInitializer.M2_UPDATE_INDEXES, true));
	}
}
