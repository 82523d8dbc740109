/*
 * Holds six int constants, each computed once at class initialization by passing an int literal
 * through NPFog.d.
 */
package app.res;

import np.NPFog;

public abstract class ResIdsPrimary {
    /**
     * Callers receive the value NPFog.d returns, not the literal written here.
     */
    public static final int resIdFirst = NPFog.d(2130775256);
    public static final int resIdSecond = NPFog.d(2130775257);
    public static final int resIdThird = NPFog.d(2130775258);
    public static final int resIdFourth = NPFog.d(2130775259);
    public static final int resIdFifth = NPFog.d(2130775269);
    public static final int resIdSixth = NPFog.d(2130775270);
}
