/*
 * Holds 29 public static int fields set from literals that rise from 2131886090 at a to 2131886866
 * at C.
 */
package app.resources;

public abstract class ResourceIdsE {
  public static int a = 2131886090;

  /**
   * b is 263 above a; b through n then run unbroken, 13 consecutive values from 2131886353 to
   * 2131886365.
   */
  public static int b = 2131886353;

  public static int c = 2131886354;

  public static int d = 2131886355;

  public static int e = 2131886356;

  public static int f = 2131886357;

  public static int g = 2131886358;

  public static int h = 2131886359;

  public static int i = 2131886360;

  public static int j = 2131886361;

  public static int k = 2131886362;

  public static int l = 2131886363;

  public static int m = 2131886364;

  public static int n = 2131886365;

  public static int o = 2131886375;

  public static int p = 2131886398;

  public static int q = 2131886399;

  public static int r = 2131886401;

  public static int s = 2131886402;

  public static int t = 2131886404;

  public static int u = 2131886405;

  public static int v = 2131886420;

  public static int w = 2131886759;

  public static int x = 2131886760;

  public static int y = 2131886761;

  public static int z = 2131886762;

  public static int A = 2131886863;

  public static int B = 2131886865;

  public static int C = 2131886866;
}
