/*
 * Each field copies its id from R when the class is first initialized. Because the fields are not
 * final, they are not compile-time constants and cannot serve as case labels in a switch.
 */
package res;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Ids {
    public static int bottomPanel = com.lansatec.netspot.R.id.bottomPanel;
    public static int manLayout = com.lansatec.netspot.R.id.manLayout;
    public static int manView = com.lansatec.netspot.R.id.manView;
    public static int predictiveContainer = com.lansatec.netspot.R.id.predictiveContainer;
    public static int progressBar = com.lansatec.netspot.R.id.progressBar;
    public static int progressLabel = com.lansatec.netspot.R.id.progressLabel;
    public static int routerCheckbox = com.lansatec.netspot.R.id.routerCheckbox;
    public static int startButton = com.lansatec.netspot.R.id.startButton;
    public static int zoneLayout = com.lansatec.netspot.R.id.zoneLayout;
    public static int zoneLayoutPredictive = com.lansatec.netspot.R.id.zoneLayoutPredictive;
    /**
     * This and the next two fields hold the same R.id values as resources.Ids.section_icon,
     * section_title and section_size.
     */
    public static int section_icon = com.lansatec.netspot.R.id.section_icon;
    public static int section_title = com.lansatec.netspot.R.id.section_title;
    public static int section_size = com.lansatec.netspot.R.id.section_size;
}
