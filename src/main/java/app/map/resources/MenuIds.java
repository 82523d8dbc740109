package app.map.resources;

import np.NPFog;

/**
 * Holds two int constants, each computed once by NPFog.d when the class initializes.
 */
public abstract class MenuIds {
    public final static int firstId = NPFog.d(2131102953);

    public final static int secondId = NPFog.d(2131102954);
}
