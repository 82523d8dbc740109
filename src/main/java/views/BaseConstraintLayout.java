/*
 * An abstract ConstraintLayout base that declares NestedScrollingParent3 and leaves its callbacks
 * to subclasses, plus a static active flag shared by every instance.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {
	public static boolean	active = false;

	protected BaseConstraintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
