/*
 * Supplies a raw Set of values.
 */
package app.serial;

import java.util.Set;

public interface SetProvider {
    Set values();
}
