package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class StyleIds {
    public static int dialogDark = com.lansatec.netspot.R.style.dialogDark;
    public static int dialogDarkApi26 = com.lansatec.netspot.R.style.dialogDarkApi26;
    public static int dialogDarkLarge = com.lansatec.netspot.R.style.dialogDarkLarge;
    public static int dialogLight = com.lansatec.netspot.R.style.dialogLight;
    public static int dialogLightApi26 = com.lansatec.netspot.R.style.dialogLightApi26;
    public static int dialogLightLarge = com.lansatec.netspot.R.style.dialogLightLarge;
}
