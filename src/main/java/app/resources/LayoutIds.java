/*
 * Copies layout resource ids from the generated R class into static, non-final int fields, listed
 * alphabetically by field name.
 */
package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class LayoutIds {
    /**
     * camelCase fields hold snake_case layouts, e.g. apDetailPaged holds R.layout.ap_detail_paged;
     * search res by the R name, since the field name differs.
     */
    public static int apDetailPaged = com.lansatec.netspot.R.layout.ap_detail_paged;
    public static int apDetailSingle = com.lansatec.netspot.R.layout.ap_detail_single;
    public static int apListDialog = com.lansatec.netspot.R.layout.ap_list_dialog;
    public static int apListItem = com.lansatec.netspot.R.layout.ap_list_item;
    public static int apPagerDialog = com.lansatec.netspot.R.layout.ap_pager_dialog;
    public static int compactItem = com.lansatec.netspot.R.layout.compact_item;
    public static int compactMapItem = com.lansatec.netspot.R.layout.compact_map_item;
    public static int footerItem = com.lansatec.netspot.R.layout.footer_item;
    /**
     * Snake_case fields such as fragment_paywall match their layout names exactly; any of these
     * ids is turned into views by LayoutInflater.inflate.
     */
    public static int fragment_paywall = com.lansatec.netspot.R.layout.fragment_paywall;
    public static int fragment_paywall_intro = com.lansatec.netspot.R.layout.fragment_paywall_intro;
    public static int fragment_speed_test = com.lansatec.netspot.R.layout.fragment_speed_test;
    public static int headerItem = com.lansatec.netspot.R.layout.header_item;
    public static int item_paywall_page = com.lansatec.netspot.R.layout.item_paywall_page;
    public static int mapActionDialog = com.lansatec.netspot.R.layout.map_action_dialog;
    public static int mapItem = com.lansatec.netspot.R.layout.map_item;
    /**
     * projectSortDialog and projectSortDialogExpanded are two distinct layouts; choosing one over
     * the other inflates a different file.
     */
    public static int projectSortDialog = com.lansatec.netspot.R.layout.project_sort_dialog;
    public static int projectSortDialogExpanded = com.lansatec.netspot.R.layout.project_sort_dialog_expanded;
    public static int spot_list_item = com.lansatec.netspot.R.layout.spot_list_item;
}
