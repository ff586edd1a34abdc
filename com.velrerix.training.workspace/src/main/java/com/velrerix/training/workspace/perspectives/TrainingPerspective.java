package com.velrerix.training.workspace.perspectives;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The Training perspective that ImportOperation shows: the Package Explorer beside the editor area.
 */
public class TrainingPerspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		layout.addView(JavaUI.ID_PACKAGES, IPageLayout.LEFT, 0.25f, layout.getEditorArea());
	}
}
