/*
 * Keeps one boolean flag per device and name pair, set when the pair is first seen, so callers can
 * act only once per pair.
 */
package app.ui;

import com.lansatec.predictive.MaterialKinds;

import java.util.ArrayList;

public class FlagStore {

    private ArrayList entries = new ArrayList();

    private MaterialKinds device;

    private boolean flag;

    private String name;

    public FlagStore()
    {
    }

    public FlagStore(MaterialKinds Device,String Name)
    {
        device = Device;
        flag = true;
        name = Name;
    }

    /**
     * Linear search matching device by reference and name case-insensitively; an unseen pair is
     * added as a new entry with its flag set, so every lookup returns an entry.
     */
    private FlagStore find(MaterialKinds Device,String Name)
    {
        FlagStore result = null;
        for (Object entry:this.entries) {
            if ( ((FlagStore)entry).device == Device && ((FlagStore)entry).name.equalsIgnoreCase(Name))
            {
                result = (FlagStore)entry;
                break;
            }
        }

        if(result == null)
        {
            result = new FlagStore(Device,Name);
            entries.add(result);
        }


        return result;
    }


    public void clearFlag(MaterialKinds Device,String Name)
    {
        FlagStore store = this.find(Device,Name);
        store.flag = false;
    }

    /**
     * Returns true only on the first call for a pair, because that call clears the flag; two calls
     * with the same pair, names differing only in case, give true then false.
     */
    public boolean consumeFlag(MaterialKinds Device,String Name)
    {
        FlagStore store = this.find(Device,Name);
        boolean result = store.flag;

        if(result)
        {
            clearFlag(Device,Name);
        }
        return result;
    }

}
