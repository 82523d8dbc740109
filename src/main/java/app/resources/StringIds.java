/*
 * Copies string resource ids from the generated R class into static, non-final int fields, named
 * as their resources and listed alphabetically.
 */
package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class StringIds {
    /**
     * Ids, not text: pass one to Context.getString or Resources.getString, with format arguments
     * when the resource has placeholders, to get the string.
     */
    public static int apCountLabel = com.lansatec.netspot.R.string.apCountLabel;
    public static int apIndexFormat = com.lansatec.netspot.R.string.apIndexFormat;
    /**
     * dateRangeEnd and dateRangeStart are separate strings; alphabetical order puts End before
     * Start here and in the nameRange pair.
     */
    public static int dateRangeEnd = com.lansatec.netspot.R.string.dateRangeEnd;
    public static int dateRangeStart = com.lansatec.netspot.R.string.dateRangeStart;
    /**
     * Strings.delete also holds R.string.delete; both fields read one resource, so editing its
     * text changes what both return.
     */
    public static int delete = com.lansatec.netspot.R.string.delete;
    public static int headerTitle = com.lansatec.netspot.R.string.headerTitle;
    public static int intro_title = com.lansatec.netspot.R.string.intro_title;
    public static int intro_title_highlight = com.lansatec.netspot.R.string.intro_title_highlight;
    public static int minutes_ago = com.lansatec.netspot.R.string.minutes_ago;
    public static int nameRangeEnd = com.lansatec.netspot.R.string.nameRangeEnd;
    public static int nameRangeStart = com.lansatec.netspot.R.string.nameRangeStart;
    public static int noneSelected = com.lansatec.netspot.R.string.noneSelected;
    /**
     * paywall_page_health, _measure and _modifiers share only a suffix with the icon_paywall_ ids
     * in DrawableIds; nothing in this code links them.
     */
    public static int paywall_page_health = com.lansatec.netspot.R.string.paywall_page_health;
    public static int paywall_page_measure = com.lansatec.netspot.R.string.paywall_page_measure;
    public static int paywall_page_modifiers = com.lansatec.netspot.R.string.paywall_page_modifiers;
    public static int paywall_promo_code = com.lansatec.netspot.R.string.paywall_promo_code;
    public static int paywall_title = com.lansatec.netspot.R.string.paywall_title;
    public static int paywall_title_strip = com.lansatec.netspot.R.string.paywall_title_strip;
    public static int retry = com.lansatec.netspot.R.string.retry;
    public static int selectedCount = com.lansatec.netspot.R.string.selectedCount;
    /**
     * The five sortBy fields are separate resources; none is derived from another.
     */
    public static int sortByDateCreated = com.lansatec.netspot.R.string.sortByDateCreated;
    public static int sortByDateModified = com.lansatec.netspot.R.string.sortByDateModified;
    public static int sortByDateOpened = com.lansatec.netspot.R.string.sortByDateOpened;
    public static int sortByName = com.lansatec.netspot.R.string.sortByName;
    public static int sortBySize = com.lansatec.netspot.R.string.sortBySize;
    /**
     * The speedtest_ strings are separate entries; removing one from res makes its initializer
     * here fail to compile.
     */
    public static int speedtest_failed = com.lansatec.netspot.R.string.speedtest_failed;
    public static int speedtest_measuring = com.lansatec.netspot.R.string.speedtest_measuring;
    public static int speedtest_no_results = com.lansatec.netspot.R.string.speedtest_no_results;
    public static int speedtest_starting = com.lansatec.netspot.R.string.speedtest_starting;
    public static int speedtest_title = com.lansatec.netspot.R.string.speedtest_title;
    public static int start = com.lansatec.netspot.R.string.start;
}
