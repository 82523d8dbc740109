/*
 * Builds a yes/no export prompt from two values kept in its argument Bundle, so they survive the
 * dialog being recreated. A click on OK, or on the extra button, calls archive with a quality
 * flag. archive looks up the project-list fragment through the app's shared state when the button
 * is clicked and passes it the stored map id. Cancel has no listener and only dismisses the
 * dialog.
 */
package com.lansatec.netspot.menu.maplist.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;

/**
 * Asks before a project is exported. OK exports the project; a debug project also offers the
 * export that keeps the original images. The choice goes to the project list.
 */
public class ArchiveMapDialog extends DialogFragment {
    private static final String ARG_MAP_ID = "mapID";
    private static final String ARG_DEBUG = "debug";

    public interface ArchiveMapListener {
        void doArchiveMap(int mapID, boolean isQuality);
    }

    /**
     * The values go into the arguments rather than into fields because the framework recreates a
     * DialogFragment through its no-argument constructor and restores only its arguments.
     */
    public static ArchiveMapDialog newInstance(int mapID, boolean debug) {
        ArchiveMapDialog dialog = new ArchiveMapDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MAP_ID, mapID);
        args.putBoolean(ARG_DEBUG, debug);
        dialog.setArguments(args);
        return dialog;
    }

    private void archive(boolean isQuality) {
        // The listener is fetched on each click, not held in a field; when no project-list
        // fragment is returned, the choice is dropped and nothing is exported.
        ArchiveMapListener listener = AppState.INSTANCE.getActivity().getMapListFragment();
        if (listener != null) {
            listener.doArchiveMap(requireArguments().getInt(ARG_MAP_ID), isQuality);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(R.string.projectActionExportPrompt)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // false selects the plain export.
                        archive(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Without the debug flag the dialog has only OK and cancel.
        if (requireArguments().getBoolean(ARG_DEBUG)) {
            builder.setNeutralButton(R.string.projectActionExportQuality, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    archive(true);
                }
            });
        }
        return builder.create();
    }
}
