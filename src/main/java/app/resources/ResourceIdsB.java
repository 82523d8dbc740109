package app.resources;

/**
 * Static, non-final int fields in an abstract holder, like the other holders in this package.
 * Values rise strictly and none repeats.
 */
public abstract class ResourceIdsB {
  public static int a = 2131558400;

  public static int b = 2131558401;

  public static int c = 2131558402;

  public static int d = 2131558405;

  public static int e = 2131558406;

  public static int f = 2131558407;

  public static int g = 2131558408;

  public static int h = 2131558410;

  public static int i = 2131558411;

  public static int j = 2131558412;

  public static int k = 2131558413;

    // Fields added with the resources (src/main/res); each holds the id of a named resource.
    public static int mapViewInformation = com.lansatec.netspot.R.menu.map_view_information;
}
