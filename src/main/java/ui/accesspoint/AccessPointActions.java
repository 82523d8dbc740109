/*
 * Opens a detail dialog for an access point when a row view is clicked. bindClick gives a view a
 * listener that keeps the access point. On click, the listener inflates a fresh row through a new
 * AccessPointRowBinder and hands it to showDialog. showDialog shows the row in a Dialog on the
 * current activity and makes one view inside it dismiss that dialog.
 */
package ui.accesspoint;

import android.app.Dialog;
import android.view.View;

import com.lansatec.netspot.AppState;
import np.NPFog;
import com.lansatec.netspot.wifi.model.WiFiDetail;

public class AccessPointActions {

    private class DetailClickListener implements View.OnClickListener {
        private final WiFiDetail accessPoint;

        DetailClickListener(final WiFiDetail accessPoint) {
            this.accessPoint = accessPoint;
        }

        @Override
        public void onClick(final View view) {
           
            final AccessPointRowBinder accessPointAdapter =
                    new AccessPointRowBinder();
            // rowIndex 0 with rowCount 0 gives 0 + 1 != 0, so the row's bottom divider stays
            // visible in the dialog.
            final View dialogView = accessPointAdapter.newDetachedView(
                this.accessPoint, 0, 0);
            AccessPointActions.this.showDialog(dialogView);
        }
    }

    private class DismissClickListener implements View.OnClickListener {
        private final Dialog dialog;

        DismissClickListener(final Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(final View view) {
            this.dialog.dismiss();
        }
    }

    
    void bindClick(final View actionButton, final WiFiDetail accessPoint) {
        actionButton.setOnClickListener(new DetailClickListener(accessPoint));
    }

    public Dialog showDialog(final View dialogView) {
        final Dialog dialog = new Dialog(AppState.INSTANCE.getActivity());
        dialog.setContentView(dialogView);
        dialog.findViewById(NPFog.d(2131300253)).setOnClickListener(new DismissClickListener(dialog));
        dialog.show();
        return dialog;
    }
}
