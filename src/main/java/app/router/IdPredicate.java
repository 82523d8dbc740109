package app.router;

import java.util.function.Predicate;

/**
 * Predicate form of WallEditDialog.matchesMaterialKey for a fixed id. Input other than
 * WallSettings throws ClassCastException.
 */
public final class IdPredicate implements Predicate {

	public final int id;

    public IdPredicate(int id) {
    	this.id = id;
    }

    @Override
    public final boolean test(Object obj) {
    	return WallEditDialog.matchesMaterialKey(this.id, (WallEditDialog.WallSettings) obj);
    }
}
