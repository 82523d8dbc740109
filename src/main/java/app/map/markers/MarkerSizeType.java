package app.map.markers;

public enum MarkerSizeType {
  /**
   * SMALL and MEDIUM repeat their icon pair as the level and group pairs, so band-based choice has
   * no visible effect for them.
   */
  SMALL(2131821340, 2131231107, 2131231108, 2131231107, 2131231108, 2131231107, 2131231108, 2131231109),
  MEDIUM(2131821339, 2131231104, 2131231105, 2131231104, 2131231105, 2131231104, 2131231105, 2131231106),
  LARGE(2131821338, 2131231097, 2131231098, 2131231099, 2131231100, 2131231101, 2131231102, 2131231103);

  private final int labelRes;
  private final int singleIconRes;
  private final int multiIconRes;
  private final int singleLevelRes;
  private final int multiLevelRes;
  private final int groupIconRes;
  private final int groupMultiRes;
  /**
   * Used instead of every other image whenever a router has more than one neighbor.
   */
  private final int groupSizeRes;

  MarkerSizeType(final int labelRes, final int singleIconRes, final int multiIconRes, final int singleLevelRes, final int multiLevelRes, final int groupIconRes, final int groupMultiRes, final int groupSizeRes) {
    this.labelRes = labelRes;
    this.singleIconRes = singleIconRes;
    this.multiIconRes = multiIconRes;
    this.singleLevelRes = singleLevelRes;
    this.multiLevelRes = multiLevelRes;
    this.groupIconRes = groupIconRes;
    this.groupMultiRes = groupMultiRes;
    this.groupSizeRes = groupSizeRes;


  }

  public int getLabelRes() {
    return this.labelRes;
  }
  public int getSingleIconRes(){
    return singleIconRes;
  }
  public int getMultiIconRes(){
    return this.multiIconRes;
  }
  public int getSingleLevelRes(){
    return this.singleLevelRes;
  }
  public int getMultiLevelRes(){
    return this.multiLevelRes;
  }
  public int getGroupIconRes(){
    return this.groupIconRes;
  }
  public int getGroupMultiRes(){
    return this.groupMultiRes;
  }
  public int getGroupSizeRes(){
    return this.groupSizeRes;
  }

}
