/*
 * Maps a scope code to a list adapter for a RouterFragment: "1" gives a VendorAdapter, "2" a
 * ModelAdapter for the given vendor name, and "4" a RouterBandAdapter, each given the same three
 * colors read from the context.
 */
package app.router;

import android.content.Context;

/**
 * Factory class for creating router adapters based on the data scope.
 */
public class RowFactory {

    RouterFragment owner;


    public RowFactory(RouterFragment host){
        owner=host;
    }

    public RouterAdapter createRow(String scope, Context context, String vendorOrModelName) {
        if (scope == null) return null;

        // Convert scope to lowercase for case-insensitive comparison
        scope = scope.toLowerCase();

        // Create adapters based on scope value
        switch (scope) {
            case "1":
            return new VendorAdapter(
                owner,
                context.getColor(2131099698),
                context.getColor(2131099772),
                context.getColor(2131099771)
            );

case "2":
            return new ModelAdapter(
                owner,
                vendorOrModelName,
                context.getColor(2131099698),
                context.getColor(2131099772),
                context.getColor(2131099771)
            );
 case "4":
            return new RouterBandAdapter(
                owner,
                context.getColor(2131099698),
                context.getColor(2131099772),
                context.getColor(2131099771)
            );


        }

        // A null scope and any other code, such as "3", yield null, so callers must check the
        // result.
        return null;
    }



}
