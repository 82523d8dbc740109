/*
 * Holds one int constant, fixed at class load by passing a literal through NPFog.d.
 */
package resources2;

import np.NPFog;

public abstract class ResourceIdOne {
  public static final int id = NPFog.d(2130972054);
}
