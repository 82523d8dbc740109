/*
 * Builds a filter dialog and binds its pages to the presenter's filters. The dialog has no cancel
 * button: it closes only through OK, which applies the filters, refreshes the list and tells the
 * activity it closed. As the Callback for every binder, the controller also applies the filters
 * and refreshes the list whenever a binder reports an action, without closing the dialog.
 * showOptions binds the mode and search controls in the host layout, and showPage binds the
 * security or band page inside the dialog.
 */
package app.ui.wifi;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import resources.LayoutIds;
import resources.StringIds;
import app.resources.ViewIds;

import com.lansatec.netspot.AlwaysClickedSpinner;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.CustomSearchView;

public class WifiDialogController implements EnumBinder.Callback {
    private final AlertDialog dialog;
    private final LinearLayout layout;

    private WifiDialogController(AlertDialog dialog, LinearLayout layout) {
        this.dialog = dialog;
        this.layout = layout;
    }

    private void showSearch(CustomSearchView view) {
        new SearchBinder(AppState.INSTANCE.getPresenter().getSearchFilter(), null, view, this);
    }

    private void showSpinner(AlwaysClickedSpinner spinner, LinearLayout layout) {
        new ModeBinder(AppState.INSTANCE.getPresenter().getModeFilter(), layout, this);
    }

    private void showSecurity() {
        new SecurityBinder(AppState.INSTANCE.getPresenter().getSecurityFilter(), this.dialog, this);
    }

    private void showBand() {
        new BandBinder(AppState.INSTANCE.getPresenter().getBandFilter(), this.dialog, this);
    }

    /**
     * The dialog is built once per controller, and every page is shown inside it.
     */
    public static WifiDialogController create(LinearLayout layout) {
        return new WifiDialogController(buildDialog(), layout);
    }

    private static AlertDialog buildDialog() {
        AppState appState = AppState.INSTANCE;
        // A null parent is passed because the inflated view is attached to the dialog through
        // setView.
        View view = appState.getActivity().getLayoutInflater().inflate(LayoutIds.filter_dialog, null);
        return new AlertDialog.Builder(appState.getActivity(), appState.getActivity().getDialogTheme())
                .setView(view)
                .setTitle(StringIds.filter_dialog_title)
                .setCancelable(false)
                .setPositiveButton(StringIds.ok, new OkClickListener())
                .create();
    }

    /**
     * Called by the binders and by SearchBinder on submit or clear; the dialog stays open.
     */
    @Override
    public void onAction() {
        AppState appState = AppState.INSTANCE;
        appState.getPresenter().applyFilters();
        appState.getActivity().refreshList();
    }

    public AlertDialog getDialog() {
        return this.dialog;
    }

    public void showOptions(AlwaysClickedSpinner securitySpinner, AlwaysClickedSpinner bandSpinner, AlwaysClickedSpinner modeSpinner, CustomSearchView searchView) {
        showSpinner(modeSpinner, this.layout);
        showSearch(searchView);
    }

    /**
     * Page 0 shows security and page 1 shows band; any other value just shows the dialog without
     * changing the title or groups. Nothing happens while the activity is finishing or the dialog
     * is already showing.
     */
    public void showPage(int i) {
        if (!AppState.INSTANCE.getActivity().isFinishing() && !this.dialog.isShowing()) {
            // show() comes before the findViewById calls so that the dialog's content view is
            // installed and the group views can be found.
            this.dialog.show();
            if (i != 0) {
                if (i == 1) {
                    this.dialog.setTitle(StringIds.band_filter_title);
                    this.dialog.findViewById(ViewIds.band_filter_group).setVisibility(View.VISIBLE);
                    this.dialog.findViewById(ViewIds.security_filter_group).setVisibility(View.GONE);
                    // Creates a new binder on each call, which reattaches listeners and redraws
                    // the views from the current filter state.
                    showBand();
                    return;
                }
                return;
            }
            this.dialog.setTitle(StringIds.security_filter_title);
            this.dialog.findViewById(ViewIds.band_filter_group).setVisibility(View.GONE);
            this.dialog.findViewById(ViewIds.security_filter_group).setVisibility(View.VISIBLE);
            showSecurity();
        }
    }

    /**
     * The dialog's only exit: it applies the filters, refreshes the list, notifies the activity
     * and then dismisses.
     */
    private static class OkClickListener implements DialogInterface.OnClickListener {
        private OkClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            AppState appState = AppState.INSTANCE;
            appState.getPresenter().applyFilters();
            appState.getActivity().refreshList();
            appState.getActivity().onFilterDialogClosed();
            dialogInterface.dismiss();
        }
    }
}
