/*
 * Holds named int flags and style levels plus seven int arrays, all of them assigned once, the
 * arrays in the static initializer, when the class is first used.
 */
package app.res;

public abstract class StyleableAttrs {

    /**
     * The flag pair and the style levels are separate sets that reuse 0 and 1, so a bare value
     * does not show which set it came from.
     */
    public static final int flagOff = 0;
    public static final int flagOn = 1;
    public static final int styleNone = 0;
    public static final int styleFirst = 1;
    public static final int styleSecond = 2;

    /**
     * Each array's length is fixed by its initializer, so any index used on one must stay within
     * it, for example 0 to 4 for attrsRoot.
     */
    public static final int[] attrsRoot;
    public static final int[] attrsPanel;
    public static final int[] attrsCard;
    public static final int[] attrsBase;
    public static final int[] attrsSimple;
    public static final int[] attrsText;
    public static final int[] attrsIcon;

    static {
        attrsRoot = new int[]{
                16843173,
                16843551,
                16844359,
                2130968622,
                2130969195
        };

        attrsPanel = new int[]{
                2130969089,
                2130969090,
                2130969091,
                2130969092,
                2130969093,
                2130969094,
                2130969095
        };

        attrsCard = new int[]{
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                2130969087,
                2130969096,
                2130969097,
                2130969098,
                2130969779
        };

        attrsBase = new int[]{
                16842755,
                16842960,
                16842961
        };

        // Repeats the first and last entries of attrsBase and leaves out its middle entry.
        attrsSimple = new int[]{
                16842755,
                16842961
        };

        attrsText = new int[]{
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051
        };

        // Its first entry is the same value as the first entry of attrsRoot.
        attrsIcon = new int[]{
                16843173,
                16844052
        };
    }
}
