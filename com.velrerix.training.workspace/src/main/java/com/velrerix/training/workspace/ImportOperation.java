package com.velrerix.training.workspace;

import com.velrerix.training.workspace.wizards.PatternMatcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerPart;
import org.eclipse.jdt.internal.ui.workingsets.ViewActionGroup;
import org.eclipse.jdt.internal.ui.workingsets.WorkingSetModel;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.embedder.IMavenConfiguration;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.wst.sse.ui.internal.SSEUIPlugin;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Creates and configures a training workspace. The following steps are
 * followed to set up the new workspace
 * 
 * 1. A number of preferences are set to configure the workspace.
 * 2. The {@link IWorkingSetManager} is configured with a number
 * of working sets for the labs and exercises.<br>
 * The working sets to create are read from a "descriptor" properties file.
 * Each line <tt>{name}=patternA,patternB,patternC</tt> declares a working set
 * and the project name patterns that belong to it.
 * 
 * All projects in the workspace are then matched against the patterns
 * to determine which projects belong to which working set.
 * 
 * 3. Existing working sets with the same names are removed.
 * 4. A new set of working sets with their projects is created.
 * 5. The {@link PackageExplorerPart} is configured and last
 * 6. The Maven settings file is written so that the local repository is used.
 *
 */
public class ImportOperation {
	/**
	 * createWorkspace replaces ${localRepository} with the XML-escaped repository path and ${offline}
	 * with the offline setting.
	 */
	private static String settingsTemplate =
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	"<settings>\n" +
	"  <localRepository>${localRepository}</localRepository>\n" +
	"  <offline>${offline}</offline>\n" +
	"</settings>";

	private File descriptor;
	private String settingsFile;
	private String localRepositoryFileName;
	private boolean offline = true;

	/**
	 * The stored File is replaced only when the absolute path differs.
	 */
	public void setWorkingsetsFileName(String fileName) {
		File file = new File(fileName);
		if (descriptor == null || !descriptor.getAbsolutePath().equals(file.getAbsolutePath())) {
			descriptor = file;
		}
	}
	
	/**
	 * The path must be an existing directory, or ImportOperationException is thrown. It also fixes
	 * settingsFile to settings.xml in the workspace root, which createWorkspace writes, so this
	 * must be called first.
	 */
	public void setLocalRepository(String fileName) {
		File file = new File(fileName);
		if (file.exists() && file.isDirectory()) {
			localRepositoryFileName = fileName;
			settingsFile = getSettingsFile();
			return;
		}
		throw new ImportOperationException("File is not a directory: " + fileName);
	}

	/**
	 * Sets whether Maven should run in offline mode. Defaults to <tt>true</tt>.
	 * 
	 * @param offline <tt>true</tt> => run maven in offline mode
	 */
	public void setOffline(boolean offline) {
		this.offline = offline;
	}
	
	/**
	 * Valid once the descriptor and the repository are both set; as a side effect it registers the
	 * settings file with Maven.
	 */
	public boolean isValid() {
		if (descriptor == null) {
			return false;
		}
		if (localRepositoryFileName == null) {
			return false;
		}
		setUserSettingsFile(settingsFile);
		return true;
	}
	
	private String getSettingsFile() {
		File file = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "settings.xml");
		return file.getAbsolutePath();
	}

	/**
	 * Returns false when the descriptor can't be read or declares no names, and then no working
	 * set is removed or created.
	 */
	private boolean createWorkingSets(IWorkspace workspace, IWorkingSetManager workingSetManager, File descriptor) {
		String[] workingSetNames = null;
		Properties properties = null;
		try {
			workingSetNames = getWorkingSetNames(descriptor);
			properties = loadProperties(descriptor);
		} catch (Exception e) {
			return false;
		}
		// When two sets list the same pattern, one entry overwrites the other, depending on
		// Properties iteration order.
		Map<String, String> patternMap = createProjectToWorkingSetPatternMap(properties);
		Map<String, List<IProject>> projectsMap = new HashMap<String, List<IProject>>();
		for (String name : workingSetNames) {
			projectsMap.put(name, new ArrayList<IProject>());
		}

		// compose projectsMap that fills each working set with projects
		PatternMatcher<String> matcher = new PatternMatcher<String>(patternMap);
		// Any exception from matching or from the map lookup leaves that project out of every
		// working set. This includes a match to a set that is not in workingSetNames.
		for (IProject project : workspace.getRoot().getProjects()) {
			String name = project.getName();
			try {
				String workingSetName = matcher.match(name);
				projectsMap.get(workingSetName).add(project);
			} catch (Exception e) {
			}
		}

		// clean old working sets
		for (String name : workingSetNames) {
			IWorkingSet workingSet = workingSetManager.getWorkingSet(name);
			if (workingSet != null) {
				workingSetManager.removeWorkingSet(workingSet);
			}
		}

		// create new ones
		int counter = 1;
		for (String name : workingSetNames) {
			List<IProject> list = projectsMap.get(name);
			// Names that don't start with digits and a dash get a two-digit counter that counts
			// only renamed names. For example, "00-Start", "Intro", "Web" become "00-Start",
			// "01-Intro", "02-Web".
			if (!name.matches("[0-9]*-.*")) {
				name = String.format("%02d-%s", counter++, name);
			}
			// A set of an earlier import under the renamed name is replaced too.
			IWorkingSet workingSet = workingSetManager.getWorkingSet(name);
			if (workingSet != null) {
				workingSetManager.removeWorkingSet(workingSet);
			}
			workingSet = workingSetManager.createWorkingSet(name, list.toArray(new IProject[0]));
			// This id makes the set a Java working set for the Package Explorer.
			workingSet.setId("org.eclipse.jdt.ui.JavaWorkingSetPage");
			workingSetManager.addWorkingSet(workingSet);
		}
		if (workingSetNames.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the working set names from a .properties file: the property
	 * name of each line, skipping comments, up to the first empty line.
	 * 
	 * For example:
	 * 
	 * # Courses
	 * 00-Start=
	 * 01-Spring-Database=
	 * 02-Spring-Transactions=
	 * 
	 * @param descriptor
	 * @return array of working set names
	 * @throws Exception
	 */
	private String[] getWorkingSetNames(File descriptor) throws Exception {
		// Reads names in file order, which Properties would lose. It stops at the first blank line
		// or at the end of the file. Only lines starting with # in column 0 are skipped, and the
		// name is the text before the first '=', or the whole line if there is none.
		try (BufferedReader reader = new BufferedReader(new FileReader(descriptor))) {
			String line = reader.readLine();
			List<String> names = new ArrayList<String>();
			while (line != null && line.trim().length() > 0) {
				if (!line.startsWith("#")) {
					String name = line.split("=")[0].trim();
					names.add(name);
				}
				line = reader.readLine();
			}
			return names.toArray(new String[names.size()]);
		}
	}

	/**
	 * Loads the whole file, including entries after the blank line that ends the name list.
	 */
	private Properties loadProperties(File descriptor) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(descriptor)) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Ensures all preferences to be set for the training workspace are set.
	 */
	public void setPreferences() {
		{
			// set preference to not use contextual launch
			IPreferenceStore preferences = DebugUIPlugin.getDefault().getPreferenceStore();
			preferences.setValue("org.eclipse.debug.ui.UseContextualLaunch", false);
		}
		{
			// set favorite static members for content assist
			IPreferenceStore preferences = JavaPlugin.getDefault().getPreferenceStore();
			preferences.setValue("content_assist_favorite_static_members",
					"java.lang.String.*;org.easymock.EasyMock.*;org.junit.Assert.*");
		}
		{
			// Run jobs in the background
			IPreferenceStore preferences = WorkbenchPlugin.getDefault().getPreferenceStore();
			preferences.setValue("RUN_IN_BACKGROUND", true);
		}
		{
			// Set filters for the Problems and Tasks views
			IPreferenceStore preferences = IDEWorkbenchPlugin.getDefault().getPreferenceStore();
			preferences
					.setValue(
							"org.eclipse.ui.internal.views.markers.CachedMarkerBuilderorg.eclipse.ui.views.ProblemView",
							"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<filterGroups andFilters=\"false\">\n"
									+ "<filterGroup IMemento.internal.id=\"All Errors\" enabled=\"true\" scope=\"2\" workingSet=\"Aggregate for window 1250774614507\">\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.severityAndDescriptionField\" containsModifier=\"CONTAINS\" containsText=\"\" selectedSeverities=\"7\"/>\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.markerType\"/>\n"
									+ "</filterGroup>\n"
									+ "<filterGroup IMemento.internal.id=\"Warnings on Selection\" enabled=\"false\" scope=\"2\" workingSet=\"Aggregate for window 1250774614507\">\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.severityAndDescriptionField\" containsModifier=\"CONTAINS\" containsText=\"\" selectedSeverities=\"2\"/>\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.markerType\"/>\n"
									+ "</filterGroup>\n"
									+ "<filterGroup IMemento.internal.id=\"Errors/Warnings on Selection\" enabled=\"false\" scope=\"2\" workingSet=\"Aggregate for window 1250774614507\">\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.severityAndDescriptionField\" containsModifier=\"CONTAINS\" containsText=\"\" selectedSeverities=\"6\"/>\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.markerType\"/>\n"
									+ "</filterGroup>\n"
									+ "<filterGroup IMemento.internal.id=\"Errors/Warnings on Project\" enabled=\"false\" scope=\"3\" workingSet=\"Aggregate for window 1250774614507\">\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.severityAndDescriptionField\" containsModifier=\"CONTAINS\" containsText=\"\" selectedSeverities=\"6\"/>\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.markerType\"/>\n"
									+ "</filterGroup>\n" + "</filterGroups>");
			preferences
					.setValue(
							"org.eclipse.ui.internal.views.markers.CachedMarkerBuilderorg.eclipse.ui.views.TaskList",
							"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
									+ "<filterGroups andFilters=\"false\">\n"
									+ "<filterGroup IMemento.internal.id=\"TODOs\" enabled=\"true\" scope=\"2\" workingSet=\"Aggregate for window 1250774614507\">\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.completionField\" completion=\"3\"/>\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.priorityField\" selectedPriorities=\"7\"/>\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.descriptionField\" containsModifier=\"CONTAINS\" containsText=\"TODO\"/>\n"
									+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.markerType\"/>\n"
									+ "</filterGroup>\n" + "</filterGroups>");
		}
		{
			// Set preferences for JavaScript/HTML tasks
			IEclipsePreferences wstCorePreferences = InstanceScope.INSTANCE.getNode("org.eclipse.wst.sse.core/task-tags");
			// flush writes the task-tag setting at once; a failure to store it is ignored.
			wstCorePreferences.putBoolean("enabled", true);
			try {
				wstCorePreferences.flush();
			} catch (BackingStoreException ex) {
				// Ignored
			}

			// Folding should be enabled
			Preferences wstUiPreferences = SSEUIPlugin.getDefault().getPluginPreferences();
			wstUiPreferences.setValue("foldingEnabled", true);
			SSEUIPlugin.getDefault().savePluginPreferences();
		}
		{
			// Set JDK to Java 6 default
			for (IExecutionEnvironment env : JavaRuntime.getExecutionEnvironmentsManager().getExecutionEnvironments()) {
				// Only JavaSE-1.6 is considered, and its first compatible VM becomes the default.
				// If no VM is compatible, the default stays unchanged.
				if ("JavaSE-1.6".equals(env.getId())) {
					IVMInstall[] vms = env.getCompatibleVMs();
					if (vms.length > 0) {
						try {
							JavaRuntime.setDefaultVMInstall(vms[0], new NullProgressMonitor(), true);
						} catch (CoreException e) {
							throw new ImportOperationException("Could not set default JVM");
						}
						break;
					}
				}
			}
		}
		{
			// Perspective failures are rethrown unchecked, which aborts the caller.
			try {
				// show the training perspective
				PlatformUI.getWorkbench().showPerspective("com.velrerix.training.workspace.perspectives.TrainingPerspective",
						PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				// Show the intro, if there is one
				if (PlatformUI.getWorkbench().getIntroManager().hasIntro()) {
					PlatformUI.getWorkbench().getIntroManager().showIntro(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), false);
				}
			} catch (WorkbenchException e) {
				throw new ImportOperationException("Could not open Training Perspective");
			}
		}
	}
	
	/**
	 * Order: preferences, working sets, Package Explorer, settings.xml, Maven. Returns false only
	 * when no working sets were created; other failures throw ImportOperationException. Needs an
	 * active window whose active page shows the Package Explorer.
	 */
	public boolean createWorkspace() {
		setPreferences();
		// Set up working sets on existing projects
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkingSetManager workingSetManager = PlatformUI.getWorkbench().getWorkingSetManager();
		if (!createWorkingSets(workspace, workingSetManager, descriptor)) {
			return false;
		}

		// Making sure that the PackageExplorerPart has the correct initial
		// working set configuration
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// findView returns null when the Package Explorer is not open in the active page.
		PackageExplorerPart view = (PackageExplorerPart) window.getActivePage().findView("org.eclipse.jdt.ui.PackageExplorer");
		if (view == null) {
			throw new ImportOperationException("Could not locate Package Explorer (are you using Eclipse 3.4 or greater?).");
		}
		
		// A view that already shows working sets as roots first lets go of its old model.
		view.rootModeChanged(PackageExplorerPart.PROJECTS_AS_ROOTS);
		// We rely on reflection here to get access to some hidden API to make
		// sure the new working sets appear in the Package Explorer ...
		try {
			// These are private members of the view and its action group; if any is missing or
			// fails, the whole step fails as one exception.
			Method method = view.getClass().getDeclaredMethod("createWorkingSetModel");
			method.setAccessible(true);
			method.invoke(view);
			Field field = view.getClass().getDeclaredField("fActionSet");
			field.setAccessible(true);
			Object actionGroup = field.get(view);
			method = actionGroup.getClass().getDeclaredMethod("getWorkingSetActionGroup");
			method.setAccessible(true);
			ViewActionGroup viewActionGroup = (ViewActionGroup) method.invoke(actionGroup);
			viewActionGroup.setWorkingSetModel(view.getWorkingSetModel());
			view.getWorkingSetModel().configured();
		} catch (Exception e) {
			throw new ImportOperationException("Could not configure working set infrastructure");
		}
		
		// The manager's sets that the view can show as roots come first in manager order, followed
		// by any previously active sets not already listed.
		List<IWorkingSet> list = new ArrayList<IWorkingSet>(Arrays.asList(workingSetManager.getWorkingSets()));
		list.removeIf(workingSet -> !WorkingSetModel.isSupportedAsTopLevelElement(workingSet));
		for (IWorkingSet workingSet : view.getWorkingSetModel().getActiveWorkingSets()) {
			if (!list.contains(workingSet)) {
				list.add(workingSet);
			}
		}
		// The view lists only the sets that its model holds, so they become all of them as well as
		// the active ones.
		IWorkingSet[] workingSets = list.toArray(new IWorkingSet[list.size()]);
		view.getWorkingSetModel().setWorkingSets(workingSets, view.getWorkingSetModel().isSortingEnabled(), workingSets);
		view.rootModeChanged(PackageExplorerPart.WORKING_SETS_AS_ROOTS);

		// create configuration file for Maven
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(settingsFile)));
			// escape the path so it stays valid XML text
			String escapedRepository = localRepositoryFileName.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;");
			writer.write(settingsTemplate.replace("${localRepository}", escapedRepository)
					.replace("${offline}", String.valueOf(offline)));
			writer.close();
		} catch (IOException e) {
			throw new ImportOperationException("Could not create file: " + settingsFile);
		}
		
		setUserSettingsFile(settingsFile);
		
		return true;
	}

	/**
	 * Does nothing while settingsFile is null, that is, before setLocalRepository has succeeded.
	 */
	private void setUserSettingsFile(String userSettings) {
		IMavenConfiguration mavenConfiguration = MavenPlugin.getMavenConfiguration();

		if (settingsFile != null) {
			try {
				mavenConfiguration.setUserSettingsFile(userSettings);
			} catch (CoreException e) {
				throw new ImportOperationException("Error setting userSettings File:" + e);
			}
		}
	}

	/**
	 * Convert a properties file into a map where the key is a project name pattern
	 * and the value is the name of the working set. Each property value is a
	 * comma-separated list of patterns that define which projects belong to
	 * that working set.
	 * 
	 * @param workingSetToProjects
	 * @return Key project pattern, value working set
	 */
	protected Map<String, String> createProjectToWorkingSetPatternMap(Properties workingSetToProjects) {
		// Each comma-separated value is trimmed and mapped to its set. For example, "01-Db=db-*,
		// jdbc-*" maps both "db-*" and "jdbc-*" to "01-Db".
		Map<String, String> patternMap = new HashMap<String, String>();
		Set<Object> keys = workingSetToProjects.keySet();
		for (Object workingSet : keys) {
			String projects = workingSetToProjects.getProperty(workingSet.toString());
			String[] patterns = projects.split(",");
			for (int i = 0; i < patterns.length; i++) {
				patternMap.put(patterns[i].trim(), workingSet.toString());
			}
		}
		return patternMap;
	}
}
