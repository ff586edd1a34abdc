/*
 * Import wizard that puts a settings page in front of the external-project import pages. On
 * finish, it lets the superclass import the external projects and then asks the settings page's
 * ImportOperation to create the workspace. Any close of the wizard clears the open-on-startup
 * preference.
 */
package com.velrerix.training.workspace.wizards;

import com.velrerix.training.workspace.ImportOperationException;
import com.velrerix.training.workspace.WorkspacePlugin;
import com.velrerix.training.workspace.preferences.PreferenceConstants;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.datatransfer.ExternalProjectImportWizard;

/**
 * Wizard for importing the lab workspace.
 * 
 */
public class ImportWizard extends ExternalProjectImportWizard implements
		IImportWizard {
	
	/**
	 * Created in init, so init must run before addPages or a null page would be added.
	 */
	private ImportWizardPage mainPage;

	/**
	 * Turns off the preference for opening the wizard on startup.
	 * 
	 */
	public void dispose() {
		// Runs on both finish and cancel, so the startup flag is cleared after the first time the
		// wizard is shown.
		WorkspacePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_ONSTARTUP, false);
		super.dispose();
	}

	/**
	 * Uses the page's ImportOperation to configure the current workspace.
	 * 
	 */
	public boolean performFinish() {
		// The superclass result is ignored, and the workspace step runs after the project import
		// either way.
		super.performFinish(); //get external Projects

		try {
			return mainPage.getOperation().createWorkspace();
			
		} catch (ImportOperationException e) {
			MessageDialog.openError(getShell(),
					"Error occured during workspace creation", e.getMessage());
			// Returning true closes the wizard even though the workspace was not created; the
			// error dialog is the only report.
			return true;
		}
	}
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		mainPage = new ImportWizardPage("Import Projects Into Workspace");
	}
	
	public void addPages() {
		// Adding this page before the superclass pages makes it the first page shown.
		addPage(mainPage);
		super.addPages();
	}
	
}
