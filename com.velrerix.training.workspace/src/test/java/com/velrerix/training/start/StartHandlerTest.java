/*
 * Runs StartHandler.earlyStartup against the install location with the example courseware copied
 * into it, waits on the platform log for the success or error message, then checks the result with
 * WorkbenchDriver. Log entries are collected by a listener, so the tests wait for a message rather
 * than for a job. setUp forces open-on-startup to true so that each test behaves as a first start,
 * and tearDown deletes courseware.properties so that no later test finds courseware in the install
 * directory.
 */
package com.velrerix.training.start;

import static com.velrerix.training.WorkbenchDriver.assertExampleImported;
import static com.velrerix.training.WorkbenchDriver.clearWorkspace;
import static com.velrerix.training.WorkbenchDriver.copyExample;
import static com.velrerix.training.WorkbenchDriver.waitUntil;
import static com.velrerix.training.WorkbenchDriver.whenShellOpens;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrerix.training.workspace.WorkspacePlugin;
import com.velrerix.training.workspace.preferences.PreferenceConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The first start with courseware.properties in the install directory.
 */
public class StartHandlerTest {

	/**
	 * A copy-on-write list, because the log listener may be called on another thread while
	 * waitUntil reads the list on the UI thread.
	 */
	private final List<String> log = new CopyOnWriteArrayList<String>();

	/**
	 * Each entry is the severity number, a space and the message; for example IStatus.INFO is 1,
	 * so a success reads "1 Successfully loaded workspace with courseware".
	 */
	private final ILogListener listener = (status, plugin) -> log.add(status.getSeverity() + " " + status.getMessage());

	private Path install;

	@BeforeEach
	public void setUp() throws Exception {
		// The install directory is where the start handler looks for courseware.properties, so the
		// example is copied here.
		install = Paths.get(Platform.getInstallLocation().getURL().toURI());
		clearWorkspace();
		Platform.addLogListener(listener);
		// A successful import clears this flag, so it is set again before every test.
		WorkspacePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_ONSTARTUP, true);
	}

	@AfterEach
	public void tearDown() throws Exception {
		Platform.removeLogListener(listener);
		// Only courseware.properties is deleted; the other copied files stay in the install
		// directory.
		Files.deleteIfExists(install.resolve("courseware.properties"));
	}

	@Test
	public void importsTheCoursewareOnFirstStart() throws Exception {
		copyExample(install);
		// Called directly on the UI thread rather than at workbench start.
		new StartHandler().earlyStartup();
		waitUntil(() -> log.contains(IStatus.INFO + " Successfully loaded workspace with courseware"));
		// Offline is expected to be true here, whereas the wizard tests untick Work offline and
		// expect false.
		assertExampleImported(install.resolve("repository"), true);
		assertFalse(WorkspacePlugin.isOpenOnStartUp());
	}

	@Test
	public void showsTheErrorAndTriesAgainNextStartWhenTheImportFails() throws Exception {
		copyExample(install);
		// Overwrites the example's courseware.properties with one whose repository.directory names
		// a folder that the example lacks, so the import fails.
		Files.writeString(install.resolve("courseware.properties"),
				"labs.directory=labs\nworkingset.descriptor=workingsets.properties\nrepository.directory=missing\n");
		List<String> dialogs = new CopyOnWriteArrayList<String>();
		// Registered before earlyStartup, and polls every 100 ms; closing the shell ends the
		// polling.
		whenShellOpens(shell -> shell.getData() instanceof ErrorDialog, shell -> {
			dialogs.add(shell.getText());
			shell.close();
		});
		// The test workbench only logs error dialogs; here the dialog is shown, and closed.
		ErrorDialog.AUTOMATED_MODE = false;
		// The finally block restores automated mode even if waitUntil times out, so later tests
		// only log error dialogs again.
		try {
			new StartHandler().earlyStartup();
			waitUntil(() -> log.contains(IStatus.ERROR + " Error occured during workspace creation"));
		} finally {
			ErrorDialog.AUTOMATED_MODE = true;
		}
		assertTrue(dialogs.contains("Error occured during workspace creation"), dialogs.toString());
		// The flag stays set after a failure, so the next start tries the import again.
		assertTrue(WorkspacePlugin.isOpenOnStartUp());

		// The next start, with the repository in place, completes the import of the projects
		// that the failed start had already created.
		copyExample(install);
		// The copy just made replaced the broken courseware.properties with the example's own, so
		// this start finds the repository.
		new StartHandler().earlyStartup();
		waitUntil(() -> log.contains(IStatus.INFO + " Successfully loaded workspace with courseware"));
		assertExampleImported(install.resolve("repository"), true);
	}
}
