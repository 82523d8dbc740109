package views;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {
	public static boolean	active = false;

	/**
	 * Subclasses cannot pass a Context; the superclass receives null for both.
	 */
	protected BaseConstraintLayout() {
		super(null, null);
	}
}
