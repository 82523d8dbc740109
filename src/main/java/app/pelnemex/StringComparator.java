/*
 * Orders values by casting both to String and delegating to HeatMapExporter.compareBracketFirst.
 */
package app.pelnemex;

import java.util.Comparator;

public final class  StringComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		return HeatMapExporter.compareBracketFirst((String) o1, (String) o2);
	}
}
