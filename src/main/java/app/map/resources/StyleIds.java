package app.map.resources;

import np.NPFog;

/**
 * Holds one int constant, computed once by NPFog.d when the class initializes.
 */
public abstract class StyleIds {

    public final static int styleId = NPFog.d(2131889638);

}
