/*
 * Holds one int constant computed at class initialization through NPFog.d.
 */
package app.res.extra;

import np.NPFog;

public abstract class ResIdsExtra {

    public static final int resIdSolo = NPFog.d(2131298763);
}
