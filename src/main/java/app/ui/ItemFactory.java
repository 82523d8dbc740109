/*
 * Builds the list adapter for a type code, giving each adapter the same host and the normal,
 * selected and text colours read from the context.
 */
package app.ui;

import android.content.Context;
import app.resources.ColorIds;

public class ItemFactory {

    ModelHost host;

    public ItemFactory(ModelHost Host) {
        host = Host;
    }

    public BaseListAdapter createItem(String type,Context context,String vendor)
    {
        if(type == null)
            return null;
        // Codes "1", "2" and "4" map to the simple, model and group adapters, and only the model
        // adapter gets the vendor; a null or other code returns null.
        switch(type.toLowerCase())
        {
            case "1":
                return new SimpleListAdapter(host,context.getColor(ColorIds.colorNormal),context.getColor(ColorIds.colorSelected),context.getColor(ColorIds.colorText));
            case "2":
                return new ModelListAdapter(host,vendor,context.getColor(ColorIds.colorNormal),context.getColor(ColorIds.colorSelected),context.getColor(ColorIds.colorText));
            case "4":
                return new GroupListAdapter(host,context.getColor(ColorIds.colorNormal),context.getColor(ColorIds.colorSelected),context.getColor(ColorIds.colorText));
            default:
                return null;

        }
    }

}
