package app.map.overlay;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class AttrIds {
    public static int[] attrIds51 = com.lansatec.netspot.R.styleable.attrIds51;
}
