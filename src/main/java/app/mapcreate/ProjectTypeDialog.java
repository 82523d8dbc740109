/*
 * Bottom sheet in which the user picks the kind of map to create for a new project or an existing
 * one. onCreateView inflates one of four layouts, chosen by isProlocateAvailable(), isNewProject
 * and screen orientation. onViewCreated then wires whichever buttons that layout has. The two
 * radio options hold selectedType (0 or 1), which starts from the saved settings. Each of the
 * three type buttons passes its own index plus selectedType to createProject, saves selectedType
 * back and dismisses, and closing the sheet by either route lets the list fragment show dialogs
 * again.
 */
package app.mapcreate;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansatec.netspot.core.map.Map;
import app.dialog.BottomSheetFragment;
import com.lansatec.netspot.menu.maplist.MapListFragment;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;

import np.NPFog;

/**
 * Views are looked up in onViewCreated, and findViewById returns null when the inflated layout has
 * no view with that id, which is why the title and option views are null-checked before use.
 */
public class ProjectTypeDialog extends BottomSheetFragment {

    private LinearLayout firstOptionLayout, secondOptionLayout;
    private RadioButton firstRadio, secondRadio;
    private TextView firstTypeButton, secondTypeButton, thirdTypeButton, confirmButton, titleView;
    private View rootView;
    private boolean isNewProject;
    private Map project;
    private MapListFragment listener;
    /**
     * Index of the checked radio option, 0 for the first and 1 for the second; it stays 0 when the
     * layout has no option views, and it is sent as the last argument of createProject.
     */
    private int selectedType;

    /**
     * New projects get a sheet that is not full width and existing ones a full-width sheet; the
     * flag is set here, before the fragment is shown.
     */
    public ProjectTypeDialog(MapListFragment mapListFragment, boolean isNewProject, Map mapData) {
        this.listener = mapListFragment;
        this.isNewProject = isNewProject;
        this.project = mapData;
        if (isNewProject) {
            super.setFullWidth(false);
        } else {
            super.setFullWidth(true);
        }
    }

    public static ProjectTypeDialog newInstance(MapListFragment mapListFragment, boolean isNewProject, Map mapData) {
        return new ProjectTypeDialog(mapListFragment, isNewProject, mapData);
    }

    /**
     * Sets selected and checked together so exactly one radio is on, then relabels the third
     * button from selectedType, so callers must assign selectedType first; e.g. after the second
     * option is clicked selectedType is 1 and the label becomes string_survey_upload_online.
     */
    private void updateSelection(boolean isFirstSelected) {
        firstRadio.setSelected(isFirstSelected);
        firstRadio.setChecked(isFirstSelected);
        secondRadio.setSelected(!isFirstSelected);
        secondRadio.setChecked(!isFirstSelected);

        if (thirdTypeButton != null) {
            thirdTypeButton.setText(selectedType == 0 ? R.string.string_upload_all : R.string.string_survey_upload_online);
        }
    }

    /**
     * Cancel and dismiss both re-enable dialog showing in the list fragment, so it stays usable
     * whichever way the sheet closes.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.setCanShowDialog(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Without isProlocateAvailable() a single layout is used; with it, new projects get the
        // variant without dismiss and existing projects the portrait or landscape variant, e.g. an
        // existing project in landscape gets the _land layout.
        if (AppState.INSTANCE.getActivity().isProlocateAvailable()) {
            if (isNewProject) {
                rootView = inflater.inflate(R.layout.bottom_project_type_selection_prolocate_dialog_without_dismiss, viewGroup, false);
            } else {
                if (MiscUtils.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                    rootView = inflater.inflate(R.layout.bottom_project_type_selection_prolocate_dialog, viewGroup, false);
                } else {
                    rootView = inflater.inflate(R.layout.bottom_project_type_selection_prolocate_dialog_land, viewGroup, false);
                }
            }
        } else {
            View inflate = inflater.inflate(R.layout.bottom_project_type_selection_without_prolocate_dialog, viewGroup, false);
            rootView = inflate;
        }
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.setCanShowDialog(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {

        titleView = view.findViewById(NPFog.d(R.id.bottomSheetTitle));
        if (titleView != null) {
            // New projects always show strSelectTypeDialog in bold; existing projects show the
            // Prolocate or NotProlocate title depending on isProlocateAvailable().
            titleView.setText(this.isNewProject
                    ? R.string.strSelectTypeDialog
                    : (AppState.INSTANCE.getActivity().isProlocateAvailable() ? R.string.strSelectTypeDialogProlocate : R.string.strSelectTypeDialogNotProlocate));

            if (this.isNewProject) {
                titleView.setTypeface(null, Typeface.BOLD);
            }
        }

        View warnMessage;
        firstTypeButton = view.findViewById(NPFog.d(R.id.map_download));
        firstTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // While a map task is running the sheet just closes, without creating a project or
                // saving the choice; the other two type buttons make the same check.
                if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                    ProjectTypeDialog.this.dismiss();
                    return;
                }

                // The first argument identifies the button (0 here, 1 and 2 for the others);
                // saving selectedType afterwards makes the next opening preselect the same radio
                // option.
                AppState.INSTANCE.getActivity().createProject(0, ProjectTypeDialog.this.isNewProject, ProjectTypeDialog.this.project, ProjectTypeDialog.this.selectedType);
                AppState.INSTANCE.getSettings().saveTypeProject(selectedType);
                ProjectTypeDialog.this.dismiss();
            }
        });

        secondTypeButton = view.findViewById(NPFog.d(R.id.world_map));
        // Hidden entirely when the world map is disabled, leaving only the other type buttons.
        secondTypeButton.setVisibility((AppState.INSTANCE.getActivity().isWorldMapDisabled() ? View.GONE : View.VISIBLE));
        secondTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                    ProjectTypeDialog.this.dismiss();
                    return;
                }

                AppState.INSTANCE.getActivity().createProject(1, ProjectTypeDialog.this.isNewProject, ProjectTypeDialog.this.project, ProjectTypeDialog.this.selectedType);
                AppState.INSTANCE.getSettings().saveTypeProject(selectedType);
                ProjectTypeDialog.this.dismiss();
            }
        });

        thirdTypeButton = view.findViewById(NPFog.d(R.id.live_map));
        thirdTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                    ProjectTypeDialog.this.dismiss();
                    return;
                }

                AppState.INSTANCE.getActivity().createProject(2, ProjectTypeDialog.this.isNewProject, ProjectTypeDialog.this.project, ProjectTypeDialog.this.selectedType);
                AppState.INSTANCE.getSettings().saveTypeProject(selectedType);
                ProjectTypeDialog.this.dismiss();
            }
        });

        confirmButton = view.findViewById(NPFog.d(R.id.showCreateImageMapDialogTitle));
        // The import button is shown only for existing projects; a click while an import is
        // already running is ignored and the sheet stays open, otherwise importProject is called
        // if the list fragment exists.
        confirmButton.setVisibility(isNewProject ? View.GONE : View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                    ProjectTypeDialog.this.dismiss();
                } else if (AppState.INSTANCE.getActivity().getImportMapTaskExecuting()) {
                    // keep the dialog open
                } else {
                    MapListFragment listFragment = AppState.INSTANCE.getActivity().getMapListFragment();
                    if (listFragment != null) {
                        listFragment.importProject();
                    }

                    ProjectTypeDialog.this.dismiss();
                }
            }
        });

        int orientation = MiscUtils.getOrientation();

        warnMessage = view.findViewById(NPFog.d(R.id.warnMessage));
        // The warning shows only for an existing project in portrait; a new project or landscape
        // orientation hides it.
        warnMessage.setVisibility(!(orientation == Configuration.ORIENTATION_LANDSCAPE) && !isNewProject ? View.VISIBLE : View.GONE);

        firstRadio = view.findViewById(NPFog.d(R.id.fixed));
        secondRadio = view.findViewById(NPFog.d(R.id.layout_rooted_below_float));
        firstOptionLayout = view.findViewById(NPFog.d(R.id.typeFixed));
        secondOptionLayout = view.findViewById(NPFog.d(R.id.typeRooted));

        if (secondOptionLayout != null && firstOptionLayout != null) {
            // A saved value of 1 selects the second option, while 0 or any other value selects the
            // first; e.g. a saved 2 shows the first option while selectedType keeps 2 until a
            // radio is clicked.
            selectedType = AppState.INSTANCE.getSettings().getTypeProject();

            if (selectedType == 1) {
                secondOptionLayout.setSelected(true);
                updateSelection(false);
            } else {
                firstOptionLayout.setSelected(true);
                updateSelection(true);
            }

            firstOptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    firstOptionLayout.setSelected(true);
                    secondOptionLayout.setSelected(false);
                    // selectedType is assigned before updateSelection so that the third button's
                    // label reflects the new choice.
                    selectedType = 0;
                    updateSelection(true);
                }
            });
            secondOptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    firstOptionLayout.setSelected(false);
                    secondOptionLayout.setSelected(true);
                    selectedType = 1;
                    updateSelection(false);
                }
            });
        }

        // For new projects with isProlocateAvailable() true, the header container is hidden if the
        // layout has one.
        if (AppState.INSTANCE.getActivity().isProlocateAvailable() && isNewProject) {
            LinearLayout warnButton = view.findViewById(NPFog.d(R.id.header_container));
            if(warnButton!=null) {
                warnButton.setVisibility(View.GONE);
            }
        }
    }
}
