/*
 * Holds public int arrays and small int fields from 0 to 7; all are non-final, so any caller can
 * replace them or write array elements.
 */
package app.resources;

public abstract class StyleableIds {
  public static int[] a = new int[] { 2130969291, 2130969364, 2130969562, 2130969563 };

  public static int[] b = new int[] { 2130968652 };

  /**
   * c holds the same four values as a but is a separate array, so a write to one does not show in
   * the other.
   */
  public static int[] c = new int[] { 2130969291, 2130969364, 2130969562, 2130969563 };

  public static int d = 1;

  public static int e = 2;

  public static int[] f = new int[] { 2130968677, 2130969360, 2130969373, 2130969433, 2130969503 };

  public static int[] g = new int[] { 2130968678, 2130969361, 2130969374, 2130969434, 2130969504 };

  public static int[] i = new int[] { 2130968644 };

  public static int h = 3;

  /**
   * k has eight elements, and l through s hold 0 through 7, one value for each position of k.
   */
  public static int[] k = new int[] {
      2130968643, 2130969368, 2130969437, 2130969438, 2130969439, 2130969476, 2130969477, 2130969478 };

  public static int j = 0;

  public static int l = 0;

  public static int m = 1;

  public static int n = 2;

  public static int o = 3;

  public static int p = 4;

  public static int q = 5;

  public static int r = 6;

  public static int s = 7;

    // Fields added with the resources (src/main/res); each holds the id of a named resource.
    public static int[] IndicatorOverlay = com.lansatec.netspot.R.styleable.IndicatorOverlay;
    /**
     * The array field above refers to the same object as R.styleable.IndicatorOverlay, not a copy,
     * so an element written through either name changes both.
     */
    public static int IndicatorOverlay_backgroundColor = com.lansatec.netspot.R.styleable.IndicatorOverlay_backgroundColor;
}
