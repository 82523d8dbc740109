/*
 * Holds integer constants: eleven final ones computed when the class loads by passing fixed
 * numbers through NPFog.d, and five color resource ids read from the app's generated R class.
 */
package com.lansatec.predictive;

import np.NPFog;

public abstract class ResourceIds
{
  public static final int resourceIdA = NPFog.d(2131103465);
  public static final int resourceIdB = NPFog.d(2131103466);
  public static final int resourceIdC = NPFog.d(2131103261);
  public static final int resourceIdD = NPFog.d(2131103262);
  public static final int resourceIdE = NPFog.d(2131103263);
  public static final int resourceIdF = NPFog.d(2131103286);
  public static final int resourceIdG = NPFog.d(2131103287);
  public static final int resourceIdH = NPFog.d(2131103280);
  public static final int resourceIdI = NPFog.d(2131103281);
  public static final int resourceIdJ = NPFog.d(2131103282);
  public static final int resourceIdK = NPFog.d(2131103283);

    // Fields added with the resources (src/main/res); each holds the id of a named resource.
    public static int markerFillColor = com.lansatec.netspot.R.color.markerFillColor;
    /**
     * Unlike the eleven fields above, these color fields are not final, so any code in the program
     * may reassign them.
     */
    public static int markerStrokeColor = com.lansatec.netspot.R.color.markerStrokeColor;
    public static int needleColor = com.lansatec.netspot.R.color.needleColor;
    public static int ringColor = com.lansatec.netspot.R.color.ringColor;
    public static int tickColor = com.lansatec.netspot.R.color.tickColor;
}
