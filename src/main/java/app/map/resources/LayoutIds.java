package app.map.resources;

import np.NPFog;

/**
 * Holds one int constant, computed once by NPFog.d when the class initializes.
 */
public abstract class LayoutIds {

    public final static int layoutId = NPFog.d(2130971734);
}
