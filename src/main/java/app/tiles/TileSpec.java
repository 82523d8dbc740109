/*
 * Immutable value that identifies one tile by zoom, row, column and subsample. equals and hashCode
 * both use all four fields, so specs with equal values match as map keys or set members, and
 * toString prints the fields in that same order.
 */
package app.tiles;

public final class TileSpec {
    private final int zoom;
    private final int row;
    private final int col;
    private final int subSample;

    /**
     * The fourth parameter becomes the subsample.
     */
    public TileSpec(int zoom, int row, int col, int s) {
        this.zoom = zoom;
        this.row = row;
        this.col = col;
        this.subSample = s;
    }

    public final int getCol() {
        return this.col;
    }

    public final int getRow() {
        return this.row;
    }

    public final int getSubSample() {
        return this.subSample;
    }

    public final int getZoom() {
        return this.zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TileSpec)) {
            return false;
        } else {
            TileSpec other = (TileSpec)o;
            // Fields are compared in zoom, row, col, subSample order, and the first difference
            // returns false.
            if (this.zoom != other.zoom) {
                return false;
            } else if (this.row != other.row) {
                return false;
            } else if (this.col != other.col) {
                return false;
            } else {
                return this.subSample == other.subSample;
            }
        }
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so zoom 1, row 2, col 3, subSample 4 gives
        // ((1*31+2)*31+3)*31+4 = 31810; large values wrap around, but equals still decides a
        // match.
        return ((Integer.hashCode(this.zoom) * 31 + Integer.hashCode(this.row)) * 31 + Integer.hashCode(this.col)) * 31 + Integer.hashCode(this.subSample);
    }

    @Override
    public String toString() {
        return "TileSpec(zoom=" + this.zoom + ", row=" + this.row + ", col=" + this.col + ", subSample=" + this.subSample + ")";
    }

}
