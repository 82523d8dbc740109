/*
 * Four constants in fixed order; ordinals run from SUCCESSFUL at 0 to ALREADY_SELECTED at 3.
 */
package u1;

public enum n_2 {
   SUCCESSFUL,
   REREGISTER,
   CANCELLED,
   ALREADY_SELECTED;
}
