/*
 * Abstract ConstraintLayout base built with a context and XML attributes; the static enabled flag
 * is shared by every subclass.
 */
package app.view.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.u_2;

public abstract class BaseLayout
  extends ConstraintLayout
  implements u_2
{
  public static boolean enabled;
  
  protected BaseLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
