/*
 * Shows a dialog that lets the user pick the project-list sort criterion and flip its order,
 * storing both through AppState settings and asking the owning MapListFragment to re-sort.
 * onCreate chooses between an expanded and a compact layout, onCreateView inflates the matching
 * one, and onViewCreated calls updateSortOptions to fill it in. updateSortOptions reads the saved
 * criterion and order, marks only the current criterion, and installs click handlers that save the
 * choice, reload the list, then either re-render (expanded) or close (compact). Cancel and dismiss
 * both tell the fragment it may open the dialog again.
 */
package app.map.list;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import com.lansatec.netspot.AppState;

import app.dialogs.BaseDialogFragment;

public class ProjectSortDialog extends BaseDialogFragment
{
	/**
	 * Receives the reloadSortedList and setCanShowOrderDialog calls; when it is null, the option
	 * buttons do nothing and closing reports nothing.
	 */
	private MapListFragment listener;
	/**
	 * Set once in onCreate and read by onCreateView and every updateSortOptions call. Each branch
	 * below dereferences view ids without a null check, so the inflated layout must contain the
	 * ids its branch uses.
	 */
	private boolean expanded;
	private TextView nameButton;
	private TextView dateCreatedButton;
	private TextView dateModifiedButton;
	private TextView dateOpenedButton;
	private TextView sizeButton;

	/**
	 * Leaves listener null, so a dialog built this way shows the options but ignores clicks on
	 * them.
	 */
	public ProjectSortDialog()
	{
	}

	public ProjectSortDialog(MapListFragment listener)
	{
		this.listener = listener;
	}

	public static ProjectSortDialog newInstance(MapListFragment listener)
	{
		return new ProjectSortDialog(listener);
	}

	/**
	 * Re-renders the whole dialog from the saved settings and reinstalls every click handler. It
	 * can be called repeatedly, because setOnClickListener replaces the previous handler.
	 */
	public void updateSortOptions()
	{
		View v = getView();
		
		// getView() is null before the view is created and after it is destroyed, so the call then
		// does nothing.
		if(v!=null)
		{
			final ProjectSortBy target = AppState.INSTANCE.getSettings().getProjectSortBy();
			final SortOrder order = AppState.INSTANCE.getSettings().getProjectSortByOrder();
            // Used only by the expanded layout's order text: it flips the saved order through the
            // project list screen, then re-renders so the labels and markers follow.
            View.OnClickListener orderListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppState.INSTANCE.getActivity().getProjectListScreen().toggleSortOrder();
                    updateSortOptions();
                }
            };

			nameButton = v.findViewById(ViewIds.sortByName);

			// expanded layout shows the order as text, compact layout as an icon
			if(expanded)
			{
				((TextView) v.findViewById(ViewIds.sortByNameOrderText)).setText(order.getNameLabel());
				// target holds one value, so only the active criterion's row shows the selected
				// marker and the order text.
				v.findViewById(ViewIds.sortByNameSelected).setVisibility(target==ProjectSortBy.NAME? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortByNameOrderText).setVisibility(target==ProjectSortBy.NAME? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortByNameOrderText).setOnClickListener(orderListener);
			} else
			{
				// The compact layout shows the current order as an icon, again only beside the
				// active criterion.
				v.findViewById(ViewIds.sortByNameOrderIcon).setBackgroundResource(order.getIconRes());
				v.findViewById(ViewIds.sortByNameOrderIcon).setVisibility(target==ProjectSortBy.NAME? View.VISIBLE : View.GONE);
			}

			nameButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(listener!=null)
					{
						// picking the current criterion again flips the order
						if(AppState.INSTANCE.getSettings().getProjectSortBy()==ProjectSortBy.NAME)
							AppState.INSTANCE.getActivity().getProjectListScreen().toggleSortOrder();
						// Saved after the toggle, so the check above still sees the previous
						// criterion, and choosing a new criterion keeps the existing order. For
						// example, with NAME ascending, tapping Name makes it descending, while
						// tapping Size gives Size ascending.
						AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.NAME);
						// Runs after both settings are written, so the reload sees the new
						// criterion and order.
						listener.reloadSortedList();
						// The expanded dialog stays open for further choices; the compact one
						// closes after a single choice.
						if(expanded) updateSortOptions();
						else dismiss();
					}
				}
			});

			dateCreatedButton = v.findViewById(ViewIds.sortByDateCreated);

			if(expanded)
			{
				((TextView) v.findViewById(ViewIds.sortByDateCreatedOrderText)).setText(order.getDateLabel());
				// Date rows use the date label, matching level 2 in ProjectSortBy.
				v.findViewById(ViewIds.sortByDateCreatedSelected).setVisibility(target==ProjectSortBy.DATECREATED? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortByDateCreatedOrderText).setVisibility(target==ProjectSortBy.DATECREATED? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortByDateCreatedOrderText).setOnClickListener(orderListener);
			} else
			{
				v.findViewById(ViewIds.sortByDateCreatedOrderIcon).setBackgroundResource(order.getIconRes());
				v.findViewById(ViewIds.sortByDateCreatedOrderIcon).setVisibility(target==ProjectSortBy.DATECREATED? View.VISIBLE : View.GONE);
			}

			dateCreatedButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(listener!=null)
					{
						// Same flow as the name button: toggle only if DATECREATED is already
						// active, then save, reload, and re-render or close.
						if(AppState.INSTANCE.getSettings().getProjectSortBy()==ProjectSortBy.DATECREATED)
							AppState.INSTANCE.getActivity().getProjectListScreen().toggleSortOrder();
						AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.DATECREATED);
						listener.reloadSortedList();
						if(expanded) updateSortOptions();
						else dismiss();
					}
				}
			});

			dateModifiedButton = v.findViewById(ViewIds.sortByDateModified);

			if(expanded)
			{
				((TextView) v.findViewById(ViewIds.sortByDateModifiedOrderText)).setText(order.getDateLabel());
				v.findViewById(ViewIds.sortByDateModifiedSelected).setVisibility(target==ProjectSortBy.DATEMODIFIED? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortByDateModifiedOrderText).setVisibility(target==ProjectSortBy.DATEMODIFIED? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortByDateModifiedOrderText).setOnClickListener(orderListener);
			} else
			{
				v.findViewById(ViewIds.sortByDateModifiedOrderIcon).setBackgroundResource(order.getIconRes());
				v.findViewById(ViewIds.sortByDateModifiedOrderIcon).setVisibility(target==ProjectSortBy.DATEMODIFIED? View.VISIBLE : View.GONE);
			}

			dateModifiedButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(listener!=null)
					{
						// Same flow, keyed on DATEMODIFIED.
						if(AppState.INSTANCE.getSettings().getProjectSortBy()==ProjectSortBy.DATEMODIFIED)
							AppState.INSTANCE.getActivity().getProjectListScreen().toggleSortOrder();
						AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.DATEMODIFIED);
						listener.reloadSortedList();
						if(expanded) updateSortOptions();
						else dismiss();
					}
				}
			});

			dateOpenedButton = v.findViewById(ViewIds.sortByDateOpened);

			if(expanded)
			{
				((TextView) v.findViewById(ViewIds.sortByDateOpenedOrderText)).setText(order.getDateLabel());
				v.findViewById(ViewIds.sortByDateOpenedSelected).setVisibility(target==ProjectSortBy.DATEOPENED? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortByDateOpenedOrderText).setVisibility(target==ProjectSortBy.DATEOPENED? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortByDateOpenedOrderText).setOnClickListener(orderListener);
			} else
			{
				v.findViewById(ViewIds.sortByDateOpenedOrderIcon).setBackgroundResource(order.getIconRes());
				v.findViewById(ViewIds.sortByDateOpenedOrderIcon).setVisibility(target==ProjectSortBy.DATEOPENED? View.VISIBLE : View.GONE);
			}

			dateOpenedButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(listener!=null)
					{
						// Same flow, keyed on DATEOPENED.
						if(AppState.INSTANCE.getSettings().getProjectSortBy()==ProjectSortBy.DATEOPENED)
							AppState.INSTANCE.getActivity().getProjectListScreen().toggleSortOrder();
						AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.DATEOPENED);
						listener.reloadSortedList();
						if(expanded) updateSortOptions();
						else dismiss();
					}
				}
			});

			sizeButton = v.findViewById(ViewIds.sortBySize);

			if(expanded)
			{
				((TextView) v.findViewById(ViewIds.sortBySizeOrderText)).setText(order.getSizeLabel());
				// The size row uses the size label, matching level 3.
				v.findViewById(ViewIds.sortBySizeSelected).setVisibility(target==ProjectSortBy.SIZE? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortBySizeOrderText).setVisibility(target==ProjectSortBy.SIZE? View.VISIBLE : View.GONE);
				v.findViewById(ViewIds.sortBySizeOrderText).setOnClickListener(orderListener);
			} else
			{
				v.findViewById(ViewIds.sortBySizeOrderIcon).setBackgroundResource(order.getIconRes());
				v.findViewById(ViewIds.sortBySizeOrderIcon).setVisibility(target==ProjectSortBy.SIZE? View.VISIBLE : View.GONE);
			}

			sizeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(listener!=null)
					{
						// Same flow, keyed on SIZE.
						if(AppState.INSTANCE.getSettings().getProjectSortBy()==ProjectSortBy.SIZE)
							AppState.INSTANCE.getActivity().getProjectListScreen().toggleSortOrder();
						AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectSortBy.SIZE);
						listener.reloadSortedList();
						if(expanded) updateSortOptions();
						else dismiss();
					}
				}
			});

			// The background view is optional; the null check lets a layout leave it out, and
			// tapping it closes the dialog.
			LinearLayout dismissView = v.findViewById(ViewIds.sortDialogBackground);

			if(dismissView!=null)
			{
				dismissView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismiss();
					}
				});
			}
		}
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		// Runs after onCreateView, so getView() is set and the first render happens here.
		updateSortOptions();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Re-enables the fragment's guard so it can open the dialog again.
		if(listener!=null) listener.setCanShowOrderDialog(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read here because onCreateView needs it to pick the layout, and onCreate runs first.
		expanded = AppState.INSTANCE.getActivity().getProjectListScreen().shouldShowSortHeader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates without attaching to container; the dialog fragment places the view itself.
		return inflater.inflate(expanded? LayoutIds.projectSortDialogExpanded : LayoutIds.projectSortDialog, container, false);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if(listener!=null) listener.setCanShowOrderDialog(true);
	}
}
