/*
 * Two row styles, each tied to the layout resource that inflateView inflates for access-point
 * rows.
 */
package ui.accesspoint;

/**
 * Row layout resources.
 */
public enum RowLayout {
  COMPLETE(2131492893),
  COMPACT(2131492892);
  private final int layoutRes;

  RowLayout(int layoutRes) {
    this.layoutRes = layoutRes;
  }

  int getLayoutRes() {
    return layoutRes;
  }
}
