package com.lansatec.predictive;

import np.NPFog;

/*
 * IDs по которым обращаемся к ресурсам Raw
 */
public abstract class RawResourceIds {
    /**
     * The IDs are whatever NPFog.d returns, so use these fields and not the literals.
     */
    public static final int jsonVersionsResId = NPFog.d(2131758284);
    public static final int routerModelsResId = NPFog.d(2131758302);
    public static final int wallMaterialsResId = NPFog.d(2131758298);
}
