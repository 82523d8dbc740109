/*
 * Defines the project-list sort criteria, each pairing a raw Comparator over MapData with a title
 * string id and a label level. Every comparator reads the shared ascending/descending setting from
 * AppState on each comparison, so changing the saved order changes results without rebuilding the
 * enum. The name comparator swaps its two strings for descending order and compares embedded digit
 * runs by value. The date and size comparators swap only their first key and pass the lowercased
 * names in fixed order as the second.
 */
package app.map.list;

import app.data.MapData;
import app.resources.StringIds;

import com.lansatec.netspot.AppState;

import V1.a_2;

import java.math.BigInteger;
import java.util.Comparator;

public enum ProjectSortBy
{
	NAME(new NameComparator(), StringIds.sortByName, 1), // 0
	DATECREATED(new DateCreatedComparator(), StringIds.sortByDateCreated, 2), // 1
	DATEMODIFIED(new DateModifiedComparator(), StringIds.sortByDateModified, 2), // 2
	DATEOPENED(new DateOpenedComparator(), StringIds.sortByDateOpened, 2), // 3
	SIZE(new SizeComparator(), StringIds.sortBySize, 3); // 4

	/**
	 * One instance per constant, used by every caller; the comparators hold no fields, since the
	 * order is read from settings on every call.
	 */
	private final Comparator comparator;
	private final int titleRes;
	/**
	 * Selects the label family in SortOrder.getLabel: 1 for name, 2 for the three dates, 3 for
	 * size.
	 */
	private final int level;

	ProjectSortBy(Comparator comparator, int titleRes, int level)
	{
		this.comparator=comparator;
		this.titleRes = titleRes;
		this.level = level;
	}

	public Comparator getComparator()
	{
		return comparator;
	}
	public int getLevel() { return level; }
	public int getTitleRes() { return titleRes; }

	static class NameComparator implements Comparator
	{
		private boolean isDigit(char c)
		{
			return '0'<=c&&c<='9';
		}

		private int parseLeadingNumber(char[] chars, int position)
		{
			int num = position;
			while(num<chars.length&&isDigit(chars[num])) num++;
			return Integer.parseInt(new String(chars, position, num-position));
		}

		/**
		 * Reads the longest digit run starting at position into a BigInteger, so runs longer than
		 * a long can hold still compare without overflow. The caller makes sure position holds a
		 * digit, because an empty run would make the BigInteger constructor throw.
		 */
		private BigInteger leadingNumber(char[] chars, int position)
		{
			int num = position;
			while(num<chars.length&&isDigit(chars[num])) num++;
			return new BigInteger(new String(chars, position, num-position));
		}

		// compares names so that embedded numbers are ordered by value
		public int compareNames(MapData f1, MapData f2)
		{
			// Descending order is produced by swapping which name becomes s1, so every return
			// below, including the length tiebreak, is reversed without negating anything.
			String s1 = (AppState.INSTANCE.getSettings().getProjectSortByOrder()==SortOrder.ASC) ? f1.getName().toLowerCase() : f2.getName().toLowerCase();
			String s2 = (AppState.INSTANCE.getSettings().getProjectSortByOrder()==SortOrder.ASC) ? f2.getName().toLowerCase() : f1.getName().toLowerCase();
			int len1 = s1.length();
			int len2 = s2.length();
			int lim = Math.min(len1, len2);
			char v1[] = s1.toCharArray();
			char v2[] = s2.toCharArray();
			int k = 0;
			while(k<lim)
			{
				char c1 = v1[k];
				char c2 = v2[k];
				if(c1!=c2)
				{
					// Both sides hold a digit at the first difference, so the whole digit runs
					// holding this position are compared by value. For example, "file2" vs
					// "file10" differ at index 4, and 2 < 10, so "file2" sorts first.
					if(isDigit(c1)&&isDigit(c2))
					{
						// The number may begin before k, so walk back over the digits before it.
						// Because v1 and v2 are equal before k, the same start also begins a digit
						// run in v2. For example, "a19" vs "a100" differ at index 2, start moves
						// back to 1, and 19 < 100 gives a negative result.
						int start = k;
						while(start>0&&isDigit(v1[start-1])) start--;
						int cmp = leadingNumber(v1, start).compareTo(leadingNumber(v2, start));
						// Equal values with different digits come from leading zeros: "a01" vs
						// "a1" differ at index 1, both runs are worth 1, so the char difference
						// '0'-'1' = -1 decides.
						return cmp!=0 ? cmp : c1-c2;
					} else
					{
						return c1-c2;
					}
				}
				k++;
			}
			// One name is a prefix of the other, so the shorter one sorts first; equal lowercased
			// names give 0.
			return len1-len2;
		}

		@Override
		public int compare(Object obj1, Object obj2)
		{
			// Casts without checking, so the list being sorted must hold only MapData.
			return compareNames((MapData) obj1, (MapData) obj2);
		}
	}

	static class DateCreatedComparator implements Comparator
	{
		public int compareByDateCreated(MapData f1, MapData f2)
		{
			// Only the date pair flips for descending; the name pair keeps f1 before f2 in both
			// branches.
			if(AppState.INSTANCE.getSettings().getProjectSortByOrder()==SortOrder.ASC)
				return new a_2()
						.g(f1.getDateCreated(), f2.getDateCreated())
						.g(f1.getName().toLowerCase(), f2.getName().toLowerCase())
						.u();
			else
				return new a_2()
						.g(f2.getDateCreated(), f1.getDateCreated())
						.g(f1.getName().toLowerCase(), f2.getName().toLowerCase())
						.u();
		}

		@Override
		public int compare(Object obj1, Object obj2)
		{
			return compareByDateCreated((MapData) obj1, (MapData) obj2);
		}
	}

	static class DateModifiedComparator implements Comparator
	{
		public int compareByDateModified(MapData f1, MapData f2)
		{
			// Same structure as the created-date comparator, keyed on the modified date.
			if(AppState.INSTANCE.getSettings().getProjectSortByOrder()==SortOrder.ASC)
				return new a_2()
						.g(f1.getDateModified(), f2.getDateModified()).g(f1.getName().toLowerCase(), f2.getName().toLowerCase())
						.u();
			else
				return new a_2()
						.g(f2.getDateModified(), f1.getDateModified()).g(f1.getName().toLowerCase(), f2.getName().toLowerCase())
						.u();
		}

		@Override
		public int compare(Object obj1, Object obj2)
		{
			return compareByDateModified((MapData) obj1, (MapData) obj2);
		}
	}

	static class DateOpenedComparator implements Comparator
	{
		public int compareByDateOpened(MapData f1, MapData f2)
		{
			// Same structure again, keyed on the opened date.
			if(AppState.INSTANCE.getSettings().getProjectSortByOrder()==SortOrder.ASC)
				return new a_2()
						.g(f1.getDateOpened(), f2.getDateOpened())
						.g(f1.getName().toLowerCase(), f2.getName().toLowerCase())
						.u();
			else
				return new a_2()
						.g(f2.getDateOpened(), f1.getDateOpened())
						.g(f1.getName().toLowerCase(), f2.getName().toLowerCase())
						.u();
		}

		@Override
		public int compare(Object obj1, Object obj2)
		{
			return compareByDateOpened((MapData) obj1, (MapData) obj2);
		}
	}

	static class SizeComparator implements Comparator
	{
		public int compareBySize(MapData f1, MapData f2)
		{
			// The size pair goes through f instead of g; otherwise the structure matches the date
			// comparators, with the name pair never swapped.
			if(AppState.INSTANCE.getSettings().getProjectSortByOrder()==SortOrder.ASC)
				return new a_2()
						.f(f1.getSize(), f2.getSize())
						.g(f1.getName().toLowerCase(), f2.getName().toLowerCase())
						.u();
			else
				return new a_2()
						.f(f2.getSize(), f1.getSize())
						.g(f1.getName().toLowerCase(), f2.getName().toLowerCase())
						.u();
		}

		@Override
		public int compare(Object obj1, Object obj2)
		{
			return compareBySize((MapData) obj1, (MapData) obj2);
		}
	}
}
