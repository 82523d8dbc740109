/*
 * Abstract SpotRecord subclass whose constructor always passes null upward.
 */
package model;

public abstract class SpotBase extends SpotRecord {
    protected SpotBase() {
        super(null);
    }
}
