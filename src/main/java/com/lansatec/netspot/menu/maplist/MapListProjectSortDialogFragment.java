/*
 * Lets the user choose which field the project list is sorted by (name, size, date created, date
 * modified or date opened) and flip the direction of that sort. The field and direction live in
 * the app settings: tapping a row saves that field, and tapping the row that is already chosen
 * first flips the direction through the map list fragment's clickSortOrder, after which the parent
 * re-sorts. Two layouts are used, picked by viewModeNew: the compact one stays open, redraws
 * itself through refreshDialog after each tap and offers a direction label beside the chosen row
 * plus a done row, while the other closes after one pick. Closing sets the parent's order-dialog
 * flag back to true.
 */
package com.lansatec.netspot.menu.maplist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import app.dialog.BottomSheetFragment;

public class MapListProjectSortDialogFragment extends BottomSheetFragment {

    /**
     * May be null after the no-argument constructor; onCreate then falls back to the activity's
     * map list fragment.
     */
    private MapListFragment parentFragment;
    /**
     * The row views are looked up again on every refreshDialog and are not read anywhere else.
     */
    private TextView projectSortName;
    private TextView projectSortSize;
    private TextView projectSortDateCreated;
    private TextView projectSortDateModified;
    private TextView projectSortDateOpened;
    private TextView projectSortSelected;
    /**
     * Read once in onCreate; it picks the layout in onCreateView and decides in every row handler
     * whether the sheet stays open.
     */
    private boolean viewModeNew;

    public MapListProjectSortDialogFragment() {
    }

    public MapListProjectSortDialogFragment(MapListFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public static MapListProjectSortDialogFragment newInstance(MapListFragment parentFragment) {
        return new MapListProjectSortDialogFragment(parentFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run here, because onCreateView runs after onCreate and needs viewModeNew to choose
        // between the compact and the older layout.
        viewModeNew = AppState.INSTANCE.getActivity().getMapListFragment().getViewModeNew();
        if (parentFragment == null)
            parentFragment = AppState.INSTANCE.getActivity().getMapListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(viewModeNew ? R.layout.fragment_map_list_project_order_dialog_new_compact : R.layout.fragment_map_list_project_order_dialog, container, false);
        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Sets the parent's flag back to true so the order dialog may be shown again; onDismiss
        // repeats this for closes that are not cancels.
        super.onCancel(dialog);
        if (parentFragment != null)
            parentFragment.setCanShowOrderDialog(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (parentFragment != null)
            parentFragment.setCanShowOrderDialog(true);
    }

    public void refreshDialog() {
        // Does nothing when there is no view yet or any more. Each call replaces the click
        // listeners set by the call before, because setOnClickListener keeps a single listener per
        // view, so redrawing after every tap does not stack handlers.
        View rootView = getView();
        if (rootView != null) {
            ProjectsSortBy projectsSortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
            ProjectsSortByOrder projectsSortByOrder = AppState.INSTANCE.getSettings().getProjectSortByOrder();

            // Shared by the direction labels in the compact layout: it flips the direction through
            // the map list fragment and redraws so the label text follows; unlike a row tap it
            // neither saves a sort field nor calls refreshSort here.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    AppState.INSTANCE.getActivity().getMapListFragment().clickSortOrder();
                    refreshDialog();
                }
            };

            projectSortName = rootView.findViewById(R.id.project_sort_name);
            // In the compact layout the label text comes from the current direction (getTextSort
            // for name, getDateSort for the three date rows, getDigitalSort for size), and the
            // label and its divider are visible only on the row of the current field. For example,
            // with DATECREATED stored, only the date-created label and divider show.
            if (viewModeNew) {
                ((TextView) rootView.findViewById(R.id.project_sort_name_check_text)).setText(projectsSortByOrder.getTextSort());
                rootView.findViewById(R.id.project_sort_name_check_text_divider).setVisibility(projectsSortBy == ProjectsSortBy.NAME ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_name_check_text).setVisibility(projectsSortBy == ProjectsSortBy.NAME ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_name_check_text).setOnClickListener(onClickListener);
            } else {
                // In the older layout the check view takes the direction's image as its background
                // and is visible only on the row of the current field.
                rootView.findViewById(R.id.project_sort_name_check).setBackgroundResource(projectsSortByOrder.getImageResource());
                rootView.findViewById(R.id.project_sort_name_check).setVisibility(projectsSortBy == ProjectsSortBy.NAME ? View.VISIBLE : View.GONE);
            }
            projectSortName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (parentFragment != null) {
                        // Example: with NAME already stored, tapping name flips the direction and
                        // saves NAME again; with SIZE stored, tapping name saves NAME, and nothing
                        // in this handler touches the stored direction.
                        if (AppState.INSTANCE.getSettings().getProjectSortBy() == ProjectsSortBy.NAME) {
                            AppState.INSTANCE.getActivity().getMapListFragment().clickSortOrder();
                        }
                        AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectsSortBy.NAME);
                        // Called only after the new field has been saved to the settings.
                        parentFragment.refreshSort();
                        // The compact sheet stays open and redraws so the indicator moves to this
                        // row; the older sheet closes after a single pick.
                        if (viewModeNew) {
                            refreshDialog();
                        } else {
                            dismiss();
                        }
                    }
                }
            });

            projectSortDateCreated = rootView.findViewById(R.id.project_sort_datecreated);
            if (viewModeNew) {
                ((TextView) rootView.findViewById(R.id.project_sort_datecreated_check_text)).setText(projectsSortByOrder.getDateSort());
                rootView.findViewById(R.id.project_sort_datecreated_check_text_divider).setVisibility(projectsSortBy == ProjectsSortBy.DATECREATED ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_datecreated_check_text).setVisibility(projectsSortBy == ProjectsSortBy.DATECREATED ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_datecreated_check_text).setOnClickListener(onClickListener);
            } else {
                rootView.findViewById(R.id.project_sort_datecreated_check).setBackgroundResource(projectsSortByOrder.getImageResource());
                rootView.findViewById(R.id.project_sort_datecreated_check).setVisibility(projectsSortBy == ProjectsSortBy.DATECREATED ? View.VISIBLE : View.GONE);
            }
            projectSortDateCreated.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (parentFragment != null) {
                        // Same rule as the name row: a second tap on the current field flips the
                        // direction before the field is saved.
                        if (AppState.INSTANCE.getSettings().getProjectSortBy() == ProjectsSortBy.DATECREATED) {
                            AppState.INSTANCE.getActivity().getMapListFragment().clickSortOrder();
                        }
                        AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectsSortBy.DATECREATED);
                        parentFragment.refreshSort();
                        if (viewModeNew) {
                            refreshDialog();
                        } else {
                            dismiss();
                        }
                    }
                }
            });

            projectSortDateModified = rootView.findViewById(R.id.project_sort_datemodified);
            if (viewModeNew) {
                ((TextView) rootView.findViewById(R.id.project_sort_datemodified_check_text)).setText(projectsSortByOrder.getDateSort());
                rootView.findViewById(R.id.project_sort_datemodified_check_text_divider).setVisibility(projectsSortBy == ProjectsSortBy.DATEMODIFIED ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_datemodified_check_text).setVisibility(projectsSortBy == ProjectsSortBy.DATEMODIFIED ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_datemodified_check_text).setOnClickListener(onClickListener);
            } else {
                rootView.findViewById(R.id.project_sort_datemodified_check).setBackgroundResource(projectsSortByOrder.getImageResource());
                rootView.findViewById(R.id.project_sort_datemodified_check).setVisibility(projectsSortBy == ProjectsSortBy.DATEMODIFIED ? View.VISIBLE : View.GONE);
            }
            projectSortDateModified.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (parentFragment != null) {
                        // Same rule as the name row, applied to the date-modified field.
                        if (AppState.INSTANCE.getSettings().getProjectSortBy() == ProjectsSortBy.DATEMODIFIED) {
                            AppState.INSTANCE.getActivity().getMapListFragment().clickSortOrder();
                        }
                        AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectsSortBy.DATEMODIFIED);
                        parentFragment.refreshSort();
                        if (viewModeNew) {
                            refreshDialog();
                        } else {
                            dismiss();
                        }
                    }
                }
            });

            projectSortDateOpened = rootView.findViewById(R.id.project_sort_dateopened);
            if (viewModeNew) {
                ((TextView) rootView.findViewById(R.id.project_sort_dateopened_check_text)).setText(projectsSortByOrder.getDateSort());
                rootView.findViewById(R.id.project_sort_dateopened_check_text_divider).setVisibility(projectsSortBy == ProjectsSortBy.DATEOPENED ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_dateopened_check_text).setVisibility(projectsSortBy == ProjectsSortBy.DATEOPENED ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_dateopened_check_text).setOnClickListener(onClickListener);
            } else {
                rootView.findViewById(R.id.project_sort_dateopened_check).setBackgroundResource(projectsSortByOrder.getImageResource());
                rootView.findViewById(R.id.project_sort_dateopened_check).setVisibility(projectsSortBy == ProjectsSortBy.DATEOPENED ? View.VISIBLE : View.GONE);
            }
            projectSortDateOpened.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (parentFragment != null) {
                        // Same rule as the name row, applied to the date-opened field.
                        if (AppState.INSTANCE.getSettings().getProjectSortBy() == ProjectsSortBy.DATEOPENED) {
                            AppState.INSTANCE.getActivity().getMapListFragment().clickSortOrder();
                        }
                        AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectsSortBy.DATEOPENED);
                        parentFragment.refreshSort();
                        if (viewModeNew) {
                            refreshDialog();
                        } else {
                            dismiss();
                        }
                    }
                }
            });

            projectSortSize = rootView.findViewById(R.id.project_sort_size);
            if (viewModeNew) {
                ((TextView) rootView.findViewById(R.id.project_sort_size_check_text)).setText(projectsSortByOrder.getDigitalSort());
                rootView.findViewById(R.id.project_sort_size_check_text_divider).setVisibility(projectsSortBy == ProjectsSortBy.SIZE ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_size_check_text).setVisibility(projectsSortBy == ProjectsSortBy.SIZE ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.project_sort_size_check_text).setOnClickListener(onClickListener);
            } else {
                rootView.findViewById(R.id.project_sort_size_check).setBackgroundResource(projectsSortByOrder.getImageResource());
                rootView.findViewById(R.id.project_sort_size_check).setVisibility(projectsSortBy == ProjectsSortBy.SIZE ? View.VISIBLE : View.GONE);
            }
            projectSortSize.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (parentFragment != null) {
                        // Same rule as the name row, applied to the size field.
                        if (AppState.INSTANCE.getSettings().getProjectSortBy() == ProjectsSortBy.SIZE) {
                            AppState.INSTANCE.getActivity().getMapListFragment().clickSortOrder();
                        }
                        AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectsSortBy.SIZE);
                        parentFragment.refreshSort();
                        if (viewModeNew) {
                            refreshDialog();
                        } else {
                            dismiss();
                        }
                    }
                }
            });

            LinearLayout linearLayout = rootView.findViewById(R.id.sort_by_done);
            // The done row is not in every layout, so the null check lets the same code serve a
            // layout without it.
            if (linearLayout != null)
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Draws the indicators and sets the listeners once the view exists.
        refreshDialog();
    }
}
