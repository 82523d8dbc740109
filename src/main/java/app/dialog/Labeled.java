package app.dialog;

/**
 * Represents labeled entity.
 */

public interface Labeled {
    /**
     * Returns this entity's label; the interface sets no format.
     */
    String getLabel();
}
