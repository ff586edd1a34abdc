/*
 * Drives the import wizard in two ways. It is opened through StartHandler on a first start when
 * there is no courseware.properties, and it is opened from the import wizard registry as File >
 * Import does. runWizard fills the first page, unticks Work offline, moves on to the project
 * import page, selects the labs folder, finishes, and waits for the dialog to close. Each test
 * works on its own temporary copy of the example. setUp removes all projects and resets the stored
 * paths, so earlier runs do not pre-fill the page.
 */
package com.velrerix.training.workspace.wizards;

import static com.velrerix.training.WorkbenchDriver.assertExampleImported;
import static com.velrerix.training.WorkbenchDriver.checkbox;
import static com.velrerix.training.WorkbenchDriver.clearWorkspace;
import static com.velrerix.training.WorkbenchDriver.copyExample;
import static com.velrerix.training.WorkbenchDriver.find;
import static com.velrerix.training.WorkbenchDriver.press;
import static com.velrerix.training.WorkbenchDriver.type;
import static com.velrerix.training.WorkbenchDriver.waitUntil;
import static com.velrerix.training.WorkbenchDriver.whenShellOpens;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrerix.training.start.StartHandler;
import com.velrerix.training.workspace.WorkspacePlugin;
import com.velrerix.training.workspace.preferences.PreferenceConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import wizard, at a first start without courseware and from File > Import.
 */
public class ImportWizardTest {

	/**
	 * JUnit creates a fresh folder for each test, so copies of the example never meet.
	 */
	@TempDir
	Path temp;

	@BeforeEach
	public void setUp() throws Exception {
		clearWorkspace();
		// Resetting the descriptor and repository paths keeps values stored by another test from
		// filling the wizard page.
		WorkspacePlugin.getDefault().getPreferenceStore().setToDefault(PreferenceConstants.P_PATH);
		WorkspacePlugin.getDefault().getPreferenceStore().setToDefault(PreferenceConstants.P_REPO);
	}

	@AfterEach
	public void closeWizards() {
		// Closes any wizard left open, for example by a failed assertion, so that later tests do
		// not find its shell or widgets.
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.getData() instanceof WizardDialog) {
				shell.close();
			}
		}
	}

	@Test
	public void opensOnceOnAFirstStartWithoutCourseware() {
		// With the flag set and no courseware.properties in the install directory, earlyStartup is
		// expected to open the wizard instead of importing.
		WorkspacePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_ONSTARTUP, true);
		List<IWizardPage> pages = new CopyOnWriteArrayList<IWizardPage>();
		// Records the page that is showing, then cancels the wizard.
		whenShellOpens(shell -> shell.getData() instanceof WizardDialog, shell -> {
			pages.add(((WizardDialog) shell.getData()).getCurrentPage());
			press(shell, IDialogConstants.CANCEL_LABEL);
		});
		new StartHandler().earlyStartup();
		// Waits for both conditions, because the flag is expected to be cleared even though the
		// wizard was cancelled.
		waitUntil(() -> !pages.isEmpty() && !WorkspacePlugin.isOpenOnStartUp());
		assertTrue(pages.get(0) instanceof ImportWizardPage);
	}

	@Test
	public void importsTheChosenLabsAndConfiguresTheWorkspace() throws Exception {
		Path example = copyExample(temp);
		// The fields are filled in page order: descriptor first, then repository.
		runWizard(example.resolve("labs"), example.resolve("workingsets.properties"), example.resolve("repository"));
		// Offline is false because runWizard unticks Work offline.
		assertExampleImported(example.resolve("repository"), false);
		IPreferenceStore store = WorkspacePlugin.getDefault().getPreferenceStore();
		// A finished wizard is expected to remember the chosen paths in the plug-in's store.
		assertEquals(example.resolve("workingsets.properties").toString(), store.getString(PreferenceConstants.P_PATH));
		assertEquals(example.resolve("repository").toString(), store.getString(PreferenceConstants.P_REPO));
	}

	@Test
	public void importsOnASecondRunTheLabLeftOutOfTheFirst() throws Exception {
		Path example = copyExample(temp);
		// The 03-web lab is moved out of labs, so the first run imports only the other labs.
		Files.move(example.resolve("labs/03-web"), temp.resolve("03-web"));
		runWizard(example.resolve("labs"), example.resolve("workingsets.properties"), example.resolve("repository"));
		// The lab is put back before the second run, which has only it left to add.
		Files.move(temp.resolve("03-web"), example.resolve("labs/03-web"));
		// The page is filled with the paths chosen the first time.
		runWizard(example.resolve("labs"));
		// The exact list of working sets, each with one project, shows that the second run added
		// the missing lab without duplicating the first run's projects.
		assertExampleImported(example.resolve("repository"), false);
	}

	/**
	 * Opens the wizard as File > Import does, fills its page's fields (those given), unticks "Work
	 * offline", goes on to the project import page, chooses the labs folder and finishes.
	 */
	private void runWizard(Path labs, Path... fields) throws Exception {
		// The wizard is created from the import wizard registry by its id, as File > Import would
		// create it.
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getImportWizardRegistry()
				.findWizard("com.velrerix.training.workspace.wizards.ImportWizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Without blocking, open returns and the test drives the pages itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Only as many fields as are given are typed; the rest keep what the page showed, which on
		// a second run is the stored paths.
		List<Text> texts = find(dialog.getCurrentPage().getControl(), Text.class);
		for (int i = 0; i < fields.length; i++) {
			type(texts.get(i), fields[i].toString());
		}
		Button offline = checkbox(dialog.getCurrentPage().getControl());
		// Work offline starts ticked; it is unticked so that settings.xml must record offline as
		// false.
		assertTrue(offline.getSelection());
		press(offline);
		press(dialog.getShell(), IDialogConstants.NEXT_LABEL);
		// The first combo on the project import page takes the root folder; the Return traverse
		// event after setText makes the page read the folder.
		Combo root = find(dialog.getCurrentPage().getControl(), Combo.class).get(0);
		root.setText(labs.toString());
		Event enter = new Event();
		enter.detail = SWT.TRAVERSE_RETURN;
		root.notifyListeners(SWT.Traverse, enter);
		// press asserts that Finish is enabled, which requires the page to have found projects in
		// the labs folder.
		press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
		// The dialog's shell is null once the dialog is closed; the event loop runs while the
		// wizard finishes its import.
		waitUntil(() -> dialog.getShell() == null);
		assertFalse(WorkspacePlugin.isOpenOnStartUp());
	}
}
