/*
 * Holds a fixed table of public static int fields with one- and two-character names, each set from
 * a literal, followed by seven fields set from R.layout entries. Nothing here computes anything;
 * other code reads the fields by name. The literal values rise in declaration order from
 * 2131492892 at a to 2131493141 at I0, with no duplicates but with gaps, so no field's value can
 * be found by adding an offset to another. The fields are not final, so any code can reassign
 * them, every later reader sees the new value, and none of them can serve as a switch case label.
 */
package app.resources;

/**
 * Declared abstract, so it cannot be instantiated; its fields are reached through the class name.
 */
public abstract class ResourceIdsA {
  public static int a = 2131492892;

  public static int b = 2131492893;

  public static int c = 2131492894;

  public static int d = 2131492895;

  public static int e = 2131492896;

  public static int f = 2131492897;

  public static int g = 2131492898;

  public static int h = 2131492899;

  public static int i = 2131492900;

  /**
   * j is 2131492902, two above i at 2131492900; no field here holds the value between them, which
   * is why a position in this list does not map to an offset from a.
   */
  public static int j = 2131492902;

  public static int k = 2131492903;

  public static int l = 2131492904;

  public static int m = 2131492905;

  public static int n = 2131492906;

  public static int o = 2131492907;

  public static int p = 2131492909;

  public static int q = 2131492910;

  public static int r = 2131492913;

  public static int s = 2131492914;

  public static int t = 2131492917;

  public static int u = 2131492918;

  public static int v = 2131492922;

  /**
   * w jumps 19 above v, from 2131492922 to 2131492941.
   */
  public static int w = 2131492941;

  public static int x = 2131492942;

  public static int y = 2131492943;

  public static int z = 2131492944;

  public static int A = 2131492947;

  /**
   * B through P form an unbroken run from 2131492952 to 2131492966, fifteen consecutive values
   * with one per field.
   */
  public static int B = 2131492952;

  public static int C = 2131492953;

  public static int D = 2131492954;

  public static int E = 2131492955;

  public static int F = 2131492956;

  public static int G = 2131492957;

  public static int H = 2131492958;

  public static int I = 2131492959;

  public static int J = 2131492960;

  public static int K = 2131492961;

  public static int L = 2131492962;

  public static int M = 2131492963;

  public static int N = 2131492964;

  public static int O = 2131492965;

  public static int P = 2131492966;

  public static int Q = 2131492970;

  public static int R = 2131492971;

  public static int S = 2131492972;

  public static int T = 2131492973;

  public static int U = 2131492974;

  public static int V = 2131492975;

  public static int W = 2131492977;

  public static int X = 2131492978;

  public static int Y = 2131492979;

  public static int Z = 2131492984;

  public static int a0 = 2131492985;

  public static int b0 = 2131492986;

  public static int c0 = 2131492987;

  public static int d0 = 2131492988;

  public static int e0 = 2131492990;

  public static int f0 = 2131492992;

  public static int g0 = 2131492993;

  public static int h0 = 2131493000;

  public static int i0 = 2131493001;

  public static int j0 = 2131493004;

  public static int k0 = 2131493005;

  public static int l0 = 2131493006;

  public static int m0 = 2131493007;

  public static int n0 = 2131493016;

  public static int o0 = 2131493017;

  public static int p0 = 2131493019;

  public static int q0 = 2131493020;

  public static int r0 = 2131493021;

  public static int s0 = 2131493022;

  public static int t0 = 2131493023;

  public static int u0 = 2131493025;

  public static int v0 = 2131493026;

  public static int w0 = 2131493027;

  public static int x0 = 2131493028;

  /**
   * y0 is 62 above x0, from 2131493028 to 2131493090.
   */
  public static int y0 = 2131493090;

  public static int z0 = 2131493091;

  public static int A0 = 2131493092;

  public static int B0 = 2131493093;

  public static int C0 = 2131493094;

  public static int D0 = 2131493112;

  public static int E0 = 2131493116;

  public static int F0 = 2131493117;

  public static int G0 = 2131493126;

  public static int H0 = 2131493140;

  public static int I0 = 2131493141;

    // Fields added with the resources (src/main/res); each holds the id of a named resource.
    public static int fragmentMapViewInformation = com.lansatec.netspot.R.layout.fragment_map_view_information;
    /**
     * These fields are assigned from R.layout when the class is initialized instead of from
     * literals, so their values are not written in this file and are not part of the ascending
     * order described for the literal fields.
     */
    public static int itemNewSnapshot = com.lansatec.netspot.R.layout.item_new_snapshot;
    public static int itemNewZone = com.lansatec.netspot.R.layout.item_new_zone;
    public static int itemSnapshot = com.lansatec.netspot.R.layout.item_snapshot;
    public static int itemZone = com.lansatec.netspot.R.layout.item_zone;
    public static int listItemModel = com.lansatec.netspot.R.layout.list_item_model;
    public static int modelSelectLayout = com.lansatec.netspot.R.layout.model_select_layout;
}
