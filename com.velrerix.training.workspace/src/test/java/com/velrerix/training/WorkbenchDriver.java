package com.velrerix.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerPart;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the workbench from a test on the UI thread as a user would: waits while the event loop
 * runs, answers dialogs, finds and uses widgets; and lays out the example courseware.
 */
public final class WorkbenchDriver {

	/** Runs the event loop until the condition holds; fails after a minute. */
	public static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, () -> "timed out, open: " + Arrays.stream(display.getShells())
					.filter(Shell::isVisible).map(shell -> shell.getText() + " " + find(shell, Label.class).stream()
					.map(Label::getText).toList()).toList());
			if (!display.readAndDispatch()) {
				LockSupport.parkNanos(10000000);
			}
		}
	}

	/**
	 * Hands the first visible shell that the predicate accepts to the action, from within its own
	 * event loop, again and again until the action has closed it.
	 */
	public static void whenShellOpens(Predicate<Shell> which, Consumer<Shell> action) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && which.test(shell)) {
						action.accept(shell);
						if (shell.isDisposed()) {
							return;
						}
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	public static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** The first checkbox under the root. */
	public static Button checkbox(Control root) {
		return find(root, Button.class).stream().filter(button -> (button.getStyle() & SWT.CHECK) != 0).findFirst().get();
	}

	/** Types the value into the field, in place of what it held, and leaves it. */
	public static void type(Text field, String value) {
		field.setText(value);
		field.notifyListeners(SWT.FocusOut, new Event());
	}

	/** Clicks the button, or ticks or unticks the checkbox. */
	public static void press(Button button) {
		assertTrue(button.isEnabled(), button.getText());
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Clicks the button with the given label. */
	public static void press(Control root, String label) {
		find(root, Button.class).stream().filter(b -> label.equals(b.getText())).findFirst().ifPresent(WorkbenchDriver::press);
	}

	/** Copies the example courseware (the system property "example") into the folder. */
	public static Path copyExample(Path target) throws IOException {
		Path example = Paths.get(System.getProperty("example"));
		try (Stream<Path> files = Files.walk(example)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = target.resolve(example.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return target;
	}

	/**
	 * Asserts what an import of the example leaves: its projects open, the Training perspective
	 * shown, the descriptor's working sets (and no others) as the Package Explorer's roots, and
	 * settings.xml with the repository handed to m2e.
	 */
	public static void assertExampleImported(Path repository, boolean offline) throws IOException {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		assertEquals("com.velrerix.training.workspace.perspectives.TrainingPerspective", page.getPerspective().getId());
		PackageExplorerPart view = (PackageExplorerPart) page.findView(JavaUI.ID_PACKAGES);
		assertEquals(PackageExplorerPart.WORKING_SETS_AS_ROOTS, view.getRootMode());
		List<String> sets = new ArrayList<String>();
		for (IWorkingSet set : PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSets()) {
			if ("org.eclipse.jdt.ui.JavaWorkingSetPage".equals(set.getId())) {
				assertTrue(Arrays.asList(view.getWorkingSetModel().getActiveWorkingSets()).contains(set));
				IProject project = set.getElements()[0].getAdapter(IProject.class);
				assertTrue(project.isOpen());
				sets.add(set.getName() + "=" + project.getName() + "," + set.getElements().length);
			}
		}
		assertEquals(List.of("00-Start=start,1", "01-Database=db-basics,1", "02-Web=web-shop,1"), sets);
		File settings = ResourcesPlugin.getWorkspace().getRoot().getLocation().append("settings.xml").toFile();
		String xml = Files.readString(settings.toPath());
		assertTrue(xml.contains("<localRepository>" + repository.toFile().getCanonicalPath() + "</"), xml);
		assertTrue(xml.contains("<offline>" + offline + "</offline>"), xml);
		assertEquals(settings.getAbsolutePath(),
				InstanceScope.INSTANCE.getNode("org.eclipse.m2e.core").get("eclipse.m2.userSettingsFile", null));
	}

	/** Removes every project from the workspace, leaving its files. */
	public static void clearWorkspace() throws CoreException {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, null);
		}
	}
}
