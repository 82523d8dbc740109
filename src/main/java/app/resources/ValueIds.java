/*
 * Holds three static int fields, each set to the number in its name; none is final, so other code
 * can reassign them.
 */
package app.resources;

public abstract class ValueIds {
    public static int value_2131361844 = 2131361844;
    public static int value_2131361845 = 2131361845;
    public static int value_2131361846 = 2131361846;
}
