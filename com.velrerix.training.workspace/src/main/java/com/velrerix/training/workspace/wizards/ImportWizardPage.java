/*
 * Wizard page that gathers the working-sets descriptor path, the local repository directory and an
 * offline flag, and pushes each value into one ImportOperation as it changes. The two path editors
 * load from and save to this plugin's preference store, so earlier entries come back the next
 * time. The offline checkbox is bound to the m2e core instance-scope store instead. After every
 * edit the page recomputes completeness: it needs the m2e store and an operation whose isValid
 * returns true.
 */
package com.velrerix.training.workspace.wizards;

import com.velrerix.training.workspace.ImportOperation;
import com.velrerix.training.workspace.WorkspacePlugin;
import com.velrerix.training.workspace.preferences.PreferenceConstants;
import com.velrerix.training.workspace.preferences.PreferenceInitializer;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Wizard Page for getting the local repository location and working set
 * descriptor file from the user.
 * 
 */
public class ImportWizardPage extends WizardPage {

	/**
	 * Instance-scope store of the m2e core plugin; only the offline checkbox uses it.
	 */
	private IPreferenceStore store;

	/**
	 * The operation the wizard runs on finish; the listeners below keep its fields in step with
	 * the editors.
	 */
	private ImportOperation operation;

	public ImportWizardPage(String pageName) {
		super(pageName);
		// The page stays incomplete until its fields pass determinePageComplete.
		setPageComplete(false);
		setTitle(pageName);
		setDescription("Choose the workspace configuration");
		// The store has to exist before createControl binds the offline checkbox to it.
		initPreferencesStore();

		operation = new ImportOperation();
		
	}

	public void createControl(Composite parent) {
		Composite fileSelectionArea = new Composite(parent, SWT.NONE);
		fileSelectionArea.setLayoutData(new GridData(
				GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		setControl(fileSelectionArea);
		// Three columns match the label, text field and browse button of the file and directory
		// editors.
		GridLayout fileSelectionLayout = new GridLayout(3, false);
		fileSelectionLayout.marginWidth = 0;
		fileSelectionLayout.marginHeight = 0;
		fileSelectionArea.setLayout(fileSelectionLayout);

		final FileFieldEditor workingsets = new FileFieldEditor(
				PreferenceConstants.P_PATH, "Select Working Sets Descriptor: ",
				fileSelectionArea);
		workingsets.setPreferenceStore(WorkspacePlugin.getDefault()
				.getPreferenceStore());

		// Loads the saved path from this plugin's store into the text field.
		workingsets.load();

		String value = workingsets.getStringValue();
		// Only a non-blank saved path reaches the operation. The workspace-root fallback is only
		// displayed, because the modify listener is attached later, so the operation stays unset
		// until the user edits the field.
		if (value != null && value.trim().length() != 0) {
			operation.setWorkingsetsFileName(workingsets.getStringValue());
		} else {
			workingsets.setStringValue(ResourcesPlugin.getWorkspace().getRoot()
					.getLocation().toFile().getAbsolutePath());
		}

		workingsets.getTextControl(fileSelectionArea).addModifyListener(
				new ModifyListener() {

					public void modifyText(ModifyEvent e) {
						// Converting through File makes a relative entry absolute against the
						// process working directory, so "sets.properties" becomes "<working
						// dir>/sets.properties".
						IPath path = new Path(workingsets.getStringValue());
						operation.setWorkingsetsFileName(path.toFile()
								.getAbsolutePath());
						// Saves on every keystroke, so the last typed value is the one remembered.
						workingsets.store();
						determinePageComplete();
					}

				});

		workingsets.setFileExtensions(new String[] { "*.properties" });

		final DirectoryFieldEditor localRepository = new DirectoryFieldEditor(
				PreferenceConstants.P_REPO,
				"Select Maven Local repository: ", fileSelectionArea);
		localRepository.setPreferenceStore(WorkspacePlugin.getDefault()
				.getPreferenceStore());
		localRepository.load();

		// Same pattern as the descriptor field: a saved value goes to the operation, and otherwise
		// the workspace root is only displayed.
		value = localRepository.getStringValue();
		if (value != null && value.trim().length() != 0) {
			operation.setLocalRepository(localRepository.getStringValue());
		} else {
			localRepository.setStringValue(ResourcesPlugin.getWorkspace()
					.getRoot().getLocation().toFile().getAbsolutePath());
		}

		localRepository.getTextControl(fileSelectionArea).addModifyListener(
				new ModifyListener() {

					public void modifyText(ModifyEvent e) {
						IPath path = new Path(localRepository.getStringValue());
						operation.setLocalRepository(path.toFile()
								.getAbsolutePath());
						// Persists the repository path to this plugin's store for the next time
						// the page opens.
						localRepository.store();
						determinePageComplete();
					}

				});

		final BooleanFieldEditor offline = new BooleanFieldEditor(
				PreferenceInitializer.M2_OFFLINE, "Work offline",
				BooleanFieldEditor.SEPARATE_LABEL, fileSelectionArea) {

			// Filling all three columns makes the checkbox take a full grid row instead of one
			// cell.
			protected void createControl(Composite parent) {
				doFillIntoGrid(parent, 3);
			}
		};

		offline.setPreferenceStore(store);
		// Reads the default-scope value, which PreferenceInitializer sets to true, not the user's
		// saved instance value, and nothing here calls store, so toggling the box does not persist
		// it.
		offline.loadDefault();
		// The operation writes the checkbox's value into settings.xml.
		operation.setOffline(offline.getBooleanValue());
		// Keeps the operation's offline flag in step each time the checkbox changes.
		offline.setPropertyChangeListener(event -> operation.setOffline(offline.getBooleanValue()));
		
		// Passing null moves the composite above all of its siblings in the parent.
		fileSelectionArea.moveAbove(null);
		// Paths remembered from an earlier import complete the page without an edit.
		determinePageComplete();
	}

	/**
	 * Adds nothing to the superclass behaviour.
	 */
	public boolean canFlipToNextPage() {
		return super.canFlipToNextPage();
	}

	/**
	 * Marks the page complete only when the m2e store is present and the operation reports valid;
	 * each failing case logs or returns early with the page incomplete.
	 */
	public void determinePageComplete() {
		if (store == null) {
			WorkspacePlugin
					.getDefault()
					.getLog()
					.log(
							new Status(
									IStatus.WARNING,
									"WorkspaceBuilder",
									"The M2Eclipse preference store could not be located.  Make sure you install M2Eclipse before using this wizard."));
			setPageComplete(false);
			return;
		}

		// Validity is judged on the values the operation has received, which may not match the
		// fields while they still show the workspace-root fallback.
		if (!operation.isValid()) {
			setPageComplete(false);
			return;
		}

		setPageComplete(true);

	}
	
	/**
	 * Package-private so that ImportWizard.performFinish can run the same operation these fields
	 * configured.
	 */
	ImportOperation getOperation() { return operation; }
	
	private void initPreferencesStore() {
		// Values written through this store land in the m2e core instance scope, not in this
		// plugin's node.
		store = new ScopedPreferenceStore(new InstanceScope(), "org.eclipse.m2e.core");
	}
}
