/*
 * Builds the list adapter for the router screen that matches a type code, handing each one the
 * shared fragment and three colors read from the given context.
 */
package com.lansatec.netspot.predictive_gui;

import android.content.Context;

import com.lansatec.netspot.R;

public class AdapterFactory {

    RouterFragment fragment;

    public AdapterFactory(RouterFragment fragment) {
        this.fragment = fragment;
    }


    public BaseAdapter createAdapter(String type, Context context, String nameVendor) {
        if (type == null)
            return null;

        // Codes are matched as exact strings: "1" builds a RouterAdapter, "2" a ModelsAdapter for
        // nameVendor, "4" an OptionAdapter; a null or any other code returns null, so callers must
        // check the result.
        switch (type.toLowerCase()) {
            case "1":
                return new RouterAdapter(fragment, context.getColor(R.color.colorAccent), context.getColor(R.color.colorPrimaryTextWhite), context.getColor(R.color.colorPrimaryTextBlack));
            case "2":
                return new ModelsAdapter(fragment, nameVendor,context.getColor(R.color.colorAccent), context.getColor(R.color.colorPrimaryTextWhite), context.getColor(R.color.colorPrimaryTextBlack));
                 case "4":
                return new OptionAdapter(fragment, context.getColor(R.color.colorAccent), context.getColor(R.color.colorPrimaryTextWhite), context.getColor(R.color.colorPrimaryTextBlack));

            default:
                return null;
        }
    }

}
