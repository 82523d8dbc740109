/*
 * Holds two int constants computed at class initialization through NPFog.d.
 */
package app.res;

import np.NPFog;

public abstract class ResIdsSecondary {
    public static final int resIdPrimary = NPFog.d(2131299594);
    public static final int resIdSecondaryValue = NPFog.d(2131298782);
}
