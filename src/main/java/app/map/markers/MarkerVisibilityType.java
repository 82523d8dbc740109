package app.map.markers;

/**
 * Scan-point marker setting: NONE hides them, SIMPLE shows the plain icon, DETAILED shows the
 * detailed icon.
 */
public enum MarkerVisibilityType {
  NONE(2131821331), SIMPLE(2131821332), DETAILED(2131821330);

  private final int labelRes;

  MarkerVisibilityType(int labelRes) {
    this.labelRes = labelRes;
  }

  public int getLabelRes() {
    return labelRes;
  }
}
