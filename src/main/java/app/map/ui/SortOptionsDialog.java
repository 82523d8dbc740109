/*
 * Shows a bottom sheet where the user picks one of the five project sort keys and flips
 * ascending/descending, storing both through AppState settings and asking the owning
 * MapListFragment to reload its list. onCreate picks the layout mode from isTablet, onCreateView
 * inflates the matching layout, and onViewCreated calls setupSortOptions, which reads the stored
 * key and order and rebuilds every row's indicator and click handler. In the compact layout a row
 * tap re-renders the sheet in place, while the other layout closes after one choice. Cancel and
 * dismiss both tell the listener it may show the dialog again.
 */
package app.map.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog.BottomSheetFragment;
import com.lansatec.netspot.AppState;
import np.NPFog;

public class SortOptionsDialog extends BottomSheetFragment {
   /**
    * Stays null when built with the no-arg constructor; key taps then do nothing and
    * cancel/dismiss skip the callback.
    */
   private MapListFragment listener;
   /**
    * Set in onCreate, which runs before onCreateView reads it to choose the layout;
    * setupSortOptions then uses it to pick which views of that layout to touch.
    */
   private boolean compactLayout;
   private TextView nameLabel;
   private TextView dateCreatedLabel;
   private TextView dateModifiedLabel;
   private TextView dateOpenedLabel;
   private TextView sizeLabel;

   public SortOptionsDialog() {
      super();
   }

   public SortOptionsDialog(MapListFragment listener) {
      super();
      this.listener = listener;
   }

   public static SortOptionsDialog newInstance(MapListFragment listener) {
      SortOptionsDialog dialog = new SortOptionsDialog(listener);
      return dialog;
   }

   /**
    * Can be called again after each change: every call re-reads the settings and replaces each
    * row's click listener, since setOnClickListener keeps only the latest one. Returns at once
    * when the fragment has no view.
    */
   public void setupSortOptions() {
      View view = getView();
      if (view == null) return;
      ProjectSortBy sortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
      SortOrder sortOrder = AppState.INSTANCE.getSettings().getProjectSortByOrder();

      // Shared by the five compact order labels; after toggling it calls setupSortOptions so every
      // range text and visibility matches the new order.
      View.OnClickListener toggleSortOrderListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            AppState.INSTANCE.getActivity().toggleSortOrder();
            setupSortOptions();
         }
      };

      nameLabel = view.findViewById(NPFog.d(2131300111));
      // The compact layout shows a tappable range text plus a second view on the active row only;
      // the other layout shows an order icon from sortOrder.getIconRes on the active row only.
      // Each row below repeats this with its own views and range text.
      if (compactLayout) {
         TextView orderLabel = view.findViewById(NPFog.d(2131300105));
         // When sortBy is, say, DATEOPENED, both of this row's order views are GONE and only the
         // date-opened row shows its range.
         orderLabel.setText(sortOrder.getNameRange());
         view.findViewById(NPFog.d(2131300106)).setVisibility((sortBy == ProjectSortBy.NAME) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300105)).setVisibility((sortBy == ProjectSortBy.NAME) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300105)).setOnClickListener(toggleSortOrderListener);
      } else {
         view.findViewById(NPFog.d(2131300104)).setBackgroundResource(sortOrder.getIconRes());
         view.findViewById(NPFog.d(2131300104)).setVisibility((sortBy == ProjectSortBy.NAME) ? View.VISIBLE : View.GONE);
      }

      nameLabel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (listener != null) {
               // Reads the stored key at tap time and compares before saving: tapping the active
               // key flips the order, tapping another key switches to it and keeps the current
               // order. Saving first would make the check always true, so every tap would flip the
               // order.
               ProjectSortBy sortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
               if (sortBy == ProjectSortBy.NAME) {
                  AppState.INSTANCE.getActivity().toggleSortOrder();
               }
               AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.NAME);
               // Reloaded after both settings are written, so the list sorts with the new key and
               // order.
               listener.reloadList();
               // The compact layout stays open and redraws its indicators; the other layout closes
               // after one choice.
               if (compactLayout) {
                  setupSortOptions();
               } else {
                  dismiss();
               }
            }
         }
      });

      dateCreatedLabel = view.findViewById(NPFog.d(2131300219));
      if (compactLayout) {
         TextView orderLabel = view.findViewById(NPFog.d(2131300101));
         // All three date rows use getDateRange, so they show the same text for a given order.
         orderLabel.setText(sortOrder.getDateRange());
         view.findViewById(NPFog.d(2131300102)).setVisibility((sortBy == ProjectSortBy.DATECREATED) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300101)).setVisibility((sortBy == ProjectSortBy.DATECREATED) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300101)).setOnClickListener(toggleSortOrderListener);
      } else {
         view.findViewById(NPFog.d(2131300100)).setBackgroundResource(sortOrder.getIconRes());
         view.findViewById(NPFog.d(2131300100)).setVisibility((sortBy == ProjectSortBy.DATECREATED) ? View.VISIBLE : View.GONE);
      }

      dateCreatedLabel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (listener != null) {
               ProjectSortBy sortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
               // Same rule as the name row: the check runs before the save, so only a repeat tap
               // on DATECREATED flips the order.
               if (sortBy == ProjectSortBy.DATECREATED) {
                  AppState.INSTANCE.getActivity().toggleSortOrder();
               }
               AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.DATECREATED);
               listener.reloadList();
               if (compactLayout) {
                  setupSortOptions();
               } else {
                  dismiss();
               }
            }
         }
      });

      dateModifiedLabel = view.findViewById(NPFog.d(2131300103));
      if (compactLayout) {
         TextView orderLabel = view.findViewById(NPFog.d(2131300097));
         orderLabel.setText(sortOrder.getDateRange());
         view.findViewById(NPFog.d(2131300098)).setVisibility((sortBy == ProjectSortBy.DATEMODIFIED) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300097)).setVisibility((sortBy == ProjectSortBy.DATEMODIFIED) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300097)).setOnClickListener(toggleSortOrderListener);
      } else {
         view.findViewById(NPFog.d(2131300096)).setBackgroundResource(sortOrder.getIconRes());
         view.findViewById(NPFog.d(2131300096)).setVisibility((sortBy == ProjectSortBy.DATEMODIFIED) ? View.VISIBLE : View.GONE);
      }

      dateModifiedLabel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (listener != null) {
               ProjectSortBy sortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
               if (sortBy == ProjectSortBy.DATEMODIFIED) {
                  AppState.INSTANCE.getActivity().toggleSortOrder();
               }
               AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.DATEMODIFIED);
               listener.reloadList();
               if (compactLayout) {
                  setupSortOptions();
               } else {
                  dismiss();
               }
            }
         }
      });

      dateOpenedLabel = view.findViewById(NPFog.d(2131300099));
      if (compactLayout) {
         TextView orderLabel = view.findViewById(NPFog.d(2131300109));
         orderLabel.setText(sortOrder.getDateRange());
         view.findViewById(NPFog.d(2131300110)).setVisibility((sortBy == ProjectSortBy.DATEOPENED) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300109)).setVisibility((sortBy == ProjectSortBy.DATEOPENED) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300109)).setOnClickListener(toggleSortOrderListener);
      } else {
         view.findViewById(NPFog.d(2131300108)).setBackgroundResource(sortOrder.getIconRes());
         view.findViewById(NPFog.d(2131300108)).setVisibility((sortBy == ProjectSortBy.DATEOPENED) ? View.VISIBLE : View.GONE);
      }

      dateOpenedLabel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (listener != null) {
               ProjectSortBy sortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
               if (sortBy == ProjectSortBy.DATEOPENED) {
                  AppState.INSTANCE.getActivity().toggleSortOrder();
               }
               AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.DATEOPENED);
               listener.reloadList();
               if (compactLayout) {
                  setupSortOptions();
               } else {
                  dismiss();
               }
            }
         }
      });

      sizeLabel = view.findViewById(NPFog.d(2131300107));
      if (compactLayout) {
         TextView orderLabel = view.findViewById(NPFog.d(2131300117));
         // Size shows the fixed digit range, "0 ➝ 9" for ASC and "9 ➝ 0" for DESC.
         orderLabel.setText(sortOrder.getNumberRange());
         view.findViewById(NPFog.d(2131300118)).setVisibility((sortBy == ProjectSortBy.SIZE) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300117)).setVisibility((sortBy == ProjectSortBy.SIZE) ? View.VISIBLE : View.GONE);
         view.findViewById(NPFog.d(2131300117)).setOnClickListener(toggleSortOrderListener);
      } else {
         view.findViewById(NPFog.d(2131300116)).setBackgroundResource(sortOrder.getIconRes());
         view.findViewById(NPFog.d(2131300116)).setVisibility((sortBy == ProjectSortBy.SIZE) ? View.VISIBLE : View.GONE);
      }

      sizeLabel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (listener != null) {
               ProjectSortBy sortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
               if (sortBy == ProjectSortBy.SIZE) {
                  AppState.INSTANCE.getActivity().toggleSortOrder();
               }
               AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.SIZE);
               listener.reloadList();
               if (compactLayout) {
                  setupSortOptions();
               } else {
                  dismiss();
               }
            }
         }
      });

      // Null-checked because findViewById returns null when the inflated layout lacks this view;
      // when present it only closes the sheet, since each choice is already saved on tap.
      LinearLayout btnOk = view.findViewById(NPFog.d(2131298550));
      if (btnOk != null) {
         btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
         });
      }
   }

   @Override
   public void onCancel(@NonNull DialogInterface dialogInterface) {
      super.onCancel(dialogInterface);
      // onDismiss does the same, so closing by either path lets the listener show the dialog
      // again.
      if (listener != null) {
         listener.setCanShowOrderDialog(true);
      }
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Decided here because onCreateView runs later and inflates the layout this flag selects.
      compactLayout = AppState.INSTANCE.getActivity().isTablet();
   }

   @Override
   public @NonNull View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      final View view = inflater.inflate(compactLayout ? (2131492962) : (NPFog.d(2131496101)), container, false);
      return view;
   }

   @Override
   public void onDismiss(@NonNull DialogInterface dialog) {
      super.onDismiss(dialog);
      if (listener != null) {
         listener.setCanShowOrderDialog(true);
      }
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      // Runs once the view exists, so getView inside setupSortOptions is non-null on this first
      // call.
      setupSortOptions();
   }
}
