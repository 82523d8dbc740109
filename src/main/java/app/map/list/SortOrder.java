/*
 * Defines ascending and descending order, each with two icon resources and the text labels shown
 * next to the active sort criterion. Labels are built on each call from string resources reached
 * through AppState's current activity, and descending order puts the range end first. getLabel
 * maps a ProjectSortBy level to the name, date or size label.
 */
package app.map.list;

import app.resources.ResourceIds;
import app.resources.StringIds;

import com.lansatec.netspot.AppState;

public enum SortOrder
{
	ASC(ResourceIds.sortAscIcon, ResourceIds.sortAscIconAlt, true),
	DESC(ResourceIds.sortDescIcon, ResourceIds.sortDescIconAlt, false);

	private final int iconRes;
	private final int altIconRes;
	private final boolean ascending;

	SortOrder(int iconRes, int altIconRes, boolean ascending)
	{
		this.iconRes = iconRes;
		this.altIconRes = altIconRes;
		this.ascending = ascending;
	}

	public String getDateLabel()
	{
		// The start and end resources are joined by the same separator; descending order only
		// swaps them.
		if(ascending)
		{
			return AppState.INSTANCE.getActivity().getResources().getText(StringIds.dateRangeStart)
					+" \u279D "+AppState.INSTANCE.getActivity().getResources().getText(StringIds.dateRangeEnd);
		} else
		{
			return AppState.INSTANCE.getActivity().getResources().getText(StringIds.dateRangeEnd)
					+" \u279D "+AppState.INSTANCE.getActivity().getResources().getText(StringIds.dateRangeStart);
		}
	}

	public String getSizeLabel()
	{
		// The size label is fixed text and does not come from resources.
		if(ascending) return "0 \u279D 9";
		else return "9 \u279D 0";
	}

	public int getIconRes()
	{
		return iconRes;
	}
	public int getAltIconRes()
	{
		return altIconRes;
	}

	public String getLabel(int level)
	{
		switch (level)
		{
			// default shares case 1, so any level other than 2 or 3, such as 0, falls through to
			// the name label.
			default:
			case 1:
				return getNameLabel();
			case 2:
				return getDateLabel();
			case 3:
				return getSizeLabel();
		}
	}

	public String getNameLabel()
	{
		if(ascending)
		{
			return AppState.INSTANCE.getActivity().getResources().getText(StringIds.nameRangeStart)
					+" \u279D "+AppState.INSTANCE.getActivity().getResources().getText(StringIds.nameRangeEnd);
		} else
		{
			return AppState.INSTANCE.getActivity().getResources().getText(StringIds.nameRangeEnd)
					+" \u279D "+AppState.INSTANCE.getActivity().getResources().getText(StringIds.nameRangeStart);
		}
	}
}
