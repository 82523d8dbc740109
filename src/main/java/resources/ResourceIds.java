/*
 * Holds one drawable id constant, resolved once when the class loads.
 */
package resources;

import com.lansatec.netspot.R;

import np.NPFog;

public abstract class ResourceIds {
    public static final int ICON_RES_ID = NPFog.d(R.drawable.record);
}
