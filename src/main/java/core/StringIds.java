package core;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class StringIds {
    public static int visualization = com.lansatec.netspot.R.string.visualization;
    public static int visualizationUnavailable = com.lansatec.netspot.R.string.visualizationUnavailable;
}
