/*
 * On startup, when the plugin's open-on-startup flag is set, looks for courseware.properties in
 * the install directory. If it exists, every project directory under the configured labs directory
 * that holds a .project file is created if absent and opened. ImportOperation then gets the
 * working-set descriptor and repository paths and builds the workspace, and the startup flag is
 * cleared. If the file is absent, the import wizard opens instead. All of this is posted to the
 * display thread, because dialogs and the progress service need it.
 */
package com.velrerix.training.start;

import com.velrerix.training.workspace.ImportOperation;
import com.velrerix.training.workspace.WorkspacePlugin;
import com.velrerix.training.workspace.preferences.PreferenceConstants;
import com.velrerix.training.workspace.wizards.ImportWizard;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class StartHandler implements IStartup {

	public void earlyStartup() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (WorkspacePlugin.isOpenOnStartUp()) {
					// The null check covers a platform without an install location. The parent
					// check skips a location that is a filesystem root.
					File file = getFileFromLocation(Platform.getInstallLocation());
					if (file != null && file.getParentFile() != null) {
						final File coursewareFile = new File(file, "courseware.properties");
						if (coursewareFile.exists()) {
							WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {

								protected void execute(IProgressMonitor monitor) throws CoreException,
										InvocationTargetException, InterruptedException {
									try {
										ImportOperation importOperation = new ImportOperation();
										// createWorkspace calls setPreferences again, so
										// preferences are applied both before the projects exist
										// and after.
										importOperation.setPreferences();

										Properties props = new Properties();
										try (FileInputStream in = new FileInputStream(coursewareFile)) {
											props.load(in);
										}

										// A missing key yields null, and new File(file, null)
										// throws NullPointerException, which the catch below logs
										// and shows.
										String projectsDirectory = props.getProperty("labs.directory");
										String workingSetDescriptor = props.getProperty("workingset.descriptor");
										String repositoryDirectory = props.getProperty("repository.directory");

										File projectsDirectoryFile = new File(file, projectsDirectory);
										if (projectsDirectoryFile.exists()) {
											for (File projectDirectory : projectsDirectoryFile.listFiles()) {
												if (projectDirectory.isDirectory()
														&& new File(projectDirectory, ".project").exists()) {
													IProjectDescription desc = ResourcesPlugin
															.getWorkspace()
															.loadProjectDescription(
																	new Path(projectDirectory.getAbsolutePath())
																			.append(".project"));
													if (desc != null) {
														String projectName = desc.getName();
														IWorkspace workspace = ResourcesPlugin.getWorkspace();
														IProject project = workspace.getRoot().getProject(projectName);
														// Creating and opening each project take 30 and 70
														// ticks of the operation's monitor. A project that an
														// earlier, failed start created is only opened.
														if (!project.exists()) {
															project.create(desc, new SubProgressMonitor(monitor, 30));
														}
														// The project opens even if it already existed.
														// BACKGROUND_REFRESH lets the refresh of its
														// contents run later rather than inside open.
														project.open(IResource.BACKGROUND_REFRESH,
																new SubProgressMonitor(monitor, 70));
													}
												}
											}
										}

										// Paths in the properties file are resolved against the
										// install directory. getCanonicalPath removes segments
										// such as "../".
										importOperation.setWorkingsetsFileName(new File(file, workingSetDescriptor)
												.getCanonicalPath());
										// Throws ImportOperationException if the path is not an
										// existing directory. The catch below reports it.
										importOperation.setLocalRepository(new File(file, repositoryDirectory).getCanonicalPath());
										importOperation.createWorkspace();
										// The flag is cleared whether createWorkspace returns true
										// or false. Only an exception leaves it set, so the import
										// runs again on the next start.
										WorkspacePlugin.getDefault().getPreferenceStore()
												.setValue(PreferenceConstants.P_ONSTARTUP, false);
									} catch (Exception e) {
										IStatus error = new Status(IStatus.ERROR, "WorkspaceBuilder", 1,
												"Error occured during workspace creation", e);
										WorkspacePlugin.getDefault().getLog().log(error);
										ErrorDialog errorDialog = new ErrorDialog(PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow().getShell(),
												"Error occured during workspace creation",
												"Error occured during workspace creation", error, IStatus.ERROR);
										errorDialog.open();
										// Rethrowing makes runInUI fail, so the success message
										// below is not logged.
										throw new CoreException(error);
									}
								}
							};
							try {
								// Runs the operation on the UI thread with the workspace root as
								// scheduling rule, so no other workspace change runs at the same
								// time. Any failure simply ends the startup work.
								PlatformUI
										.getWorkbench()
										.getProgressService()
										.runInUI(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), operation,
												ResourcesPlugin.getWorkspace().getRoot());
							} catch (Exception e) {
								return;
							}
							IStatus info = new Status(IStatus.INFO, "WorkspaceBuilder",
									"Successfully loaded workspace with courseware");
							WorkspacePlugin.getDefault().getLog().log(info);
						} else {
							IWorkbench workbench = PlatformUI.getWorkbench();
							IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
							// Without an active window there is no shell to parent the wizard, so
							// nothing is shown.
							if (window == null) {
								return;
							}
							Shell shell = window.getShell();
							if (shell != null && !shell.isDisposed()) {
								ImportWizard wizard = new ImportWizard();
								wizard.init(workbench, StructuredSelection.EMPTY);
								WizardDialog dialog = new WizardDialog(shell, wizard);
								dialog.create();
								// open() returns only after the wizard is closed.
								dialog.setBlockOnOpen(true);
								dialog.open();
							}
						}
					}
				}
			}
		});
	}

	private static File getFileFromLocation(Location location) {
		if (location != null) {
			// Takes the path part of the location URL. For example, file:/opt/ide/ gives
			// /opt/ide/.
			return new File(location.getURL().getFile());
		}
		return null;
	}
}
