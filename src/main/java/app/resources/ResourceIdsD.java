/*
 * Holds a table of public static int fields with one- and two-character names, each set from a
 * literal, followed by a block of fields set from R.string entries. Nothing here computes
 * anything; other code reads the fields by name. The literal values rise in declaration order from
 * 2131820575 at a to 2131821414 at Y6, a span of 839, with no duplicates and many gaps of uneven
 * size, so a field's position never gives its value. The fields are not final, so any code can
 * reassign them and every later reader sees the change, and none of them is a compile-time
 * constant usable as a switch case label.
 */
package app.resources;

/**
 * Declared abstract, so it cannot be instantiated; its fields are reached through the class name.
 */
public abstract class ResourceIdsD {
  /**
   * a through f are six consecutive values, 2131820575 through 2131820580.
   */
  public static int a = 2131820575;

  public static int b = 2131820576;

  public static int c = 2131820577;

  public static int d = 2131820578;

  public static int e = 2131820579;

  public static int f = 2131820580;

  /**
   * g is 3 above f, from 2131820580 to 2131820583, the first gap in the table; code that stepped
   * from a by adding 1 would reach values that no field here holds.
   */
  public static int g = 2131820583;

  public static int h = 2131820584;

  public static int i = 2131820586;

  public static int j = 2131820587;

  public static int k = 2131820588;

  public static int l = 2131820589;

  public static int m = 2131820592;

  /**
   * n is 4 above m, from 2131820592 to 2131820596, and o is 9 above n at 2131820605, so the gaps
   * vary and cannot be predicted from the names.
   */
  public static int n = 2131820596;

  public static int o = 2131820605;

  public static int p = 2131820610;

  public static int q = 2131820611;

  public static int r = 2131820612;

  public static int s = 2131820613;

  public static int t = 2131820615;

  public static int u = 2131820616;

  public static int v = 2131820622;

  public static int w = 2131820628;

  public static int x = 2131820629;

  public static int y = 2131820632;

  public static int z = 2131820635;

  /**
   * A is 2131820636, one above z at 2131820635, so the upper-case names continue the same
   * ascending series instead of starting a new one.
   */
  public static int A = 2131820636;

  public static int B = 2131820637;

  public static int C = 2131820638;

  public static int D = 2131820639;

  public static int E = 2131820640;

  public static int F = 2131820645;

  public static int G = 2131820646;

  public static int H = 2131820648;

  public static int I = 2131820649;

  public static int J = 2131820650;

  public static int K = 2131820651;

  public static int L = 2131820652;

  public static int M = 2131820653;

  public static int N = 2131820654;

  public static int O = 2131820655;

  public static int P = 2131820656;

  public static int Q = 2131820657;

  public static int R = 2131820658;

  /**
   * S is 8 above R, from 2131820658 to 2131820666.
   */
  public static int S = 2131820666;

  public static int T = 2131820667;

  public static int U = 2131820668;

  public static int V = 2131820669;

  public static int W = 2131820670;

  public static int X = 2131820671;

  public static int Y = 2131820673;

  public static int Z = 2131820680;

  public static int a0 = 2131820681;

  /**
   * b0 is 25 above a0, from 2131820681 to 2131820706.
   */
  public static int b0 = 2131820706;

  public static int c0 = 2131820708;

  public static int d0 = 2131820709;

  public static int e0 = 2131820711;

  public static int f0 = 2131820716;

  public static int g0 = 2131820720;

  public static int h0 = 2131820721;

  public static int i0 = 2131820722;

  public static int j0 = 2131820724;

  public static int k0 = 2131820725;

  public static int l0 = 2131820726;

  public static int m0 = 2131820727;

  public static int n0 = 2131820729;

  public static int o0 = 2131820730;

  public static int p0 = 2131820731;

  public static int q0 = 2131820732;

  public static int r0 = 2131820733;

  public static int s0 = 2131820734;

  /**
   * t0 is 7 above s0, from 2131820734 to 2131820741.
   */
  public static int t0 = 2131820741;

  public static int u0 = 2131820742;

  public static int v0 = 2131820743;

  public static int w0 = 2131820744;

  public static int x0 = 2131820745;

  public static int y0 = 2131820746;

  public static int z0 = 2131820748;

  public static int A0 = 2131820751;

  public static int B0 = 2131820753;

  public static int C0 = 2131820754;

  public static int D0 = 2131820755;

  public static int E0 = 2131820757;

  public static int F0 = 2131820759;

  public static int G0 = 2131820761;

  public static int H0 = 2131820762;

  public static int I0 = 2131820763;

  public static int J0 = 2131820764;

  public static int K0 = 2131820765;

  public static int L0 = 2131820766;

  public static int M0 = 2131820767;

  public static int N0 = 2131820768;

  public static int O0 = 2131820769;

  public static int P0 = 2131820770;

  public static int Q0 = 2131820771;

  public static int R0 = 2131820773;

  public static int S0 = 2131820775;

  public static int T0 = 2131820776;

  public static int U0 = 2131820777;

  public static int V0 = 2131820778;

  public static int W0 = 2131820779;

  public static int X0 = 2131820780;

  public static int Y0 = 2131820781;

  public static int Z0 = 2131820783;

  public static int a1 = 2131820784;

  public static int b1 = 2131820787;

  public static int c1 = 2131820789;

  /**
   * d1 is 11 above c1, from 2131820789 to 2131820800.
   */
  public static int d1 = 2131820800;

  public static int e1 = 2131820801;

  public static int f1 = 2131820802;

  public static int g1 = 2131820803;

  public static int h1 = 2131820805;

  public static int i1 = 2131820807;

  public static int j1 = 2131820808;

  public static int k1 = 2131820809;

  public static int l1 = 2131820810;

  public static int m1 = 2131820811;

  /**
   * n1 is 13 above m1, from 2131820811 to 2131820824.
   */
  public static int n1 = 2131820824;

  public static int o1 = 2131820825;

  public static int p1 = 2131820828;

  public static int q1 = 2131820829;

  public static int r1 = 2131820830;

  public static int s1 = 2131820831;

  public static int t1 = 2131820832;

  public static int u1 = 2131820833;

  public static int v1 = 2131820834;

  public static int w1 = 2131820835;

  public static int x1 = 2131820836;

  public static int y1 = 2131820837;

  public static int z1 = 2131820838;

  public static int A1 = 2131820839;

  public static int B1 = 2131820841;

  /**
   * C1 is 5 above B1, from 2131820841 to 2131820846.
   */
  public static int C1 = 2131820846;

  public static int D1 = 2131820849;

  public static int E1 = 2131820850;

  public static int F1 = 2131820851;

  public static int G1 = 2131820852;

  public static int H1 = 2131820853;

  public static int I1 = 2131820854;

  public static int J1 = 2131820858;

  public static int K1 = 2131820859;

  public static int L1 = 2131820860;

  public static int M1 = 2131820861;

  public static int N1 = 2131820863;

  public static int O1 = 2131820864;

  public static int P1 = 2131820865;

  public static int Q1 = 2131820867;

  public static int R1 = 2131820868;

  public static int S1 = 2131820869;

  public static int T1 = 2131820870;

  public static int U1 = 2131820872;

  public static int V1 = 2131820873;

  public static int W1 = 2131820875;

  public static int X1 = 2131820877;

  /**
   * Y1 is 16 above X1, from 2131820877 to 2131820893.
   */
  public static int Y1 = 2131820893;

  public static int Z1 = 2131820894;

  public static int a2 = 2131820898;

  public static int b2 = 2131820899;

  public static int c2 = 2131820900;

  public static int d2 = 2131820901;

  public static int e2 = 2131820902;

  public static int f2 = 2131820904;

  public static int g2 = 2131820908;

  public static int h2 = 2131820909;

  /**
   * i2 is 21 above h2, from 2131820909 to 2131820930.
   */
  public static int i2 = 2131820930;

  public static int j2 = 2131820931;

  /**
   * k2 is 37 above j2, from 2131820931 to 2131820968.
   */
  public static int k2 = 2131820968;

  public static int l2 = 2131820970;

  public static int m2 = 2131820971;

  public static int n2 = 2131820972;

  public static int o2 = 2131820973;

  public static int p2 = 2131820974;

  public static int q2 = 2131820975;

  public static int r2 = 2131820976;

  public static int s2 = 2131820977;

  public static int t2 = 2131820978;

  public static int u2 = 2131820979;

  public static int v2 = 2131820985;

  public static int w2 = 2131820986;

  public static int x2 = 2131820988;

  public static int y2 = 2131820989;

  public static int z2 = 2131820990;

  public static int A2 = 2131820991;

  public static int B2 = 2131820992;

  public static int C2 = 2131820993;

  public static int D2 = 2131820994;

  public static int E2 = 2131820996;

  public static int F2 = 2131820997;

  public static int G2 = 2131820999;

  public static int H2 = 2131821001;

  public static int I2 = 2131821002;

  public static int J2 = 2131821003;

  /**
   * K2 is 8 above J2, from 2131821003 to 2131821011, and L2 is 7 higher again at 2131821018.
   */
  public static int K2 = 2131821011;

  public static int L2 = 2131821018;

  public static int M2 = 2131821019;

  public static int N2 = 2131821020;

  public static int O2 = 2131821021;

  public static int P2 = 2131821022;

  public static int Q2 = 2131821025;

  public static int R2 = 2131821026;

  public static int S2 = 2131821027;

  public static int T2 = 2131821030;

  public static int U2 = 2131821031;

  public static int V2 = 2131821032;

  public static int W2 = 2131821033;

  public static int X2 = 2131821034;

  public static int Y2 = 2131821036;

  public static int Z2 = 2131821037;

  public static int a3 = 2131821038;

  public static int b3 = 2131821040;

  public static int c3 = 2131821042;

  /**
   * d3 is 29 above c3, from 2131821042 to 2131821071.
   */
  public static int d3 = 2131821071;

  public static int e3 = 2131821072;

  public static int f3 = 2131821073;

  public static int g3 = 2131821075;

  public static int h3 = 2131821078;

  public static int i3 = 2131821079;

  public static int j3 = 2131821080;

  public static int k3 = 2131821083;

  public static int l3 = 2131821084;

  public static int m3 = 2131821086;

  public static int n3 = 2131821087;

  public static int o3 = 2131821088;

  public static int p3 = 2131821089;

  public static int q3 = 2131821090;

  public static int r3 = 2131821091;

  public static int s3 = 2131821092;

  public static int t3 = 2131821093;

  public static int u3 = 2131821096;

  public static int v3 = 2131821098;

  public static int w3 = 2131821099;

  public static int x3 = 2131821100;

  public static int y3 = 2131821101;

  public static int z3 = 2131821102;

  public static int A3 = 2131821104;

  public static int B3 = 2131821105;

  public static int C3 = 2131821110;

  public static int D3 = 2131821111;

  public static int E3 = 2131821113;

  public static int F3 = 2131821114;

  public static int G3 = 2131821115;

  public static int H3 = 2131821118;

  public static int I3 = 2131821119;

  public static int J3 = 2131821121;

  public static int K3 = 2131821122;

  public static int L3 = 2131821123;

  public static int M3 = 2131821125;

  public static int N3 = 2131821127;

  public static int O3 = 2131821128;

  public static int P3 = 2131821132;

  public static int Q3 = 2131821133;

  public static int R3 = 2131821135;

  public static int S3 = 2131821137;

  public static int T3 = 2131821138;

  public static int U3 = 2131821139;

  public static int V3 = 2131821140;

  public static int W3 = 2131821141;

  public static int X3 = 2131821142;

  public static int Y3 = 2131821145;

  /**
   * Z3 is 8 above Y3, from 2131821145 to 2131821153.
   */
  public static int Z3 = 2131821153;

  public static int a4 = 2131821154;

  public static int b4 = 2131821155;

  public static int c4 = 2131821156;

  public static int d4 = 2131821157;

  public static int e4 = 2131821158;

  public static int f4 = 2131821159;

  public static int g4 = 2131821160;

  public static int h4 = 2131821161;

  public static int i4 = 2131821162;

  public static int j4 = 2131821166;

  public static int k4 = 2131821169;

  public static int l4 = 2131821173;

  public static int m4 = 2131821174;

  public static int n4 = 2131821177;

  public static int o4 = 2131821178;

  public static int p4 = 2131821180;

  public static int q4 = 2131821183;

  public static int r4 = 2131821184;

  public static int s4 = 2131821187;

  public static int t4 = 2131821190;

  public static int u4 = 2131821191;

  public static int v4 = 2131821192;

  public static int w4 = 2131821193;

  public static int x4 = 2131821194;

  public static int y4 = 2131821195;

  public static int z4 = 2131821198;

  public static int A4 = 2131821199;

  public static int B4 = 2131821200;

  public static int C4 = 2131821201;

  public static int D4 = 2131821202;

  public static int E4 = 2131821205;

  public static int F4 = 2131821208;

  public static int G4 = 2131821212;

  public static int H4 = 2131821213;

  public static int I4 = 2131821217;

  public static int J4 = 2131821218;

  /**
   * K4 is 15 above J4, from 2131821218 to 2131821233.
   */
  public static int K4 = 2131821233;

  public static int L4 = 2131821234;

  public static int M4 = 2131821235;

  public static int N4 = 2131821236;

  public static int O4 = 2131821237;

  public static int P4 = 2131821238;

  public static int Q4 = 2131821239;

  public static int R4 = 2131821241;

  public static int S4 = 2131821242;

  public static int T4 = 2131821243;

  public static int U4 = 2131821244;

  public static int V4 = 2131821247;

  public static int W4 = 2131821248;

  public static int X4 = 2131821249;

  public static int Y4 = 2131821251;

  public static int Z4 = 2131821252;

  public static int a5 = 2131821254;

  public static int b5 = 2131821255;

  public static int c5 = 2131821256;

  public static int d5 = 2131821257;

  public static int e5 = 2131821258;

  public static int f5 = 2131821262;

  public static int g5 = 2131821265;

  public static int h5 = 2131821266;

  public static int i5 = 2131821267;

  public static int j5 = 2131821268;

  public static int k5 = 2131821273;

  /**
   * l5 is 18 above k5, from 2131821273 to 2131821291.
   */
  public static int l5 = 2131821291;

  public static int m5 = 2131821295;

  public static int n5 = 2131821296;

  public static int o5 = 2131821298;

  /**
   * From p5 at 2131821301 through Z5 at 2131821337 the values run without a break, 37 consecutive
   * fields each one above the last.
   */
  public static int p5 = 2131821301;

  public static int q5 = 2131821302;

  public static int r5 = 2131821303;

  public static int s5 = 2131821304;

  public static int t5 = 2131821305;

  public static int u5 = 2131821306;

  public static int v5 = 2131821307;

  public static int w5 = 2131821308;

  public static int x5 = 2131821309;

  public static int y5 = 2131821310;

  public static int z5 = 2131821311;

  public static int A5 = 2131821312;

  public static int B5 = 2131821313;

  public static int C5 = 2131821314;

  public static int D5 = 2131821315;

  public static int E5 = 2131821316;

  public static int F5 = 2131821317;

  public static int G5 = 2131821318;

  public static int H5 = 2131821319;

  public static int I5 = 2131821320;

  public static int J5 = 2131821321;

  public static int K5 = 2131821322;

  public static int L5 = 2131821323;

  public static int M5 = 2131821324;

  public static int N5 = 2131821325;

  public static int O5 = 2131821326;

  public static int P5 = 2131821327;

  public static int Q5 = 2131821328;

  public static int R5 = 2131821329;

  public static int S5 = 2131821330;

  public static int T5 = 2131821331;

  public static int U5 = 2131821332;

  public static int V5 = 2131821333;

  public static int W5 = 2131821334;

  public static int X5 = 2131821335;

  public static int Y5 = 2131821336;

  public static int Z5 = 2131821337;

  public static int a6 = 2131821341;

  public static int b6 = 2131821342;

  public static int c6 = 2131821343;

  public static int d6 = 2131821348;

  public static int e6 = 2131821350;

  public static int f6 = 2131821351;

  public static int g6 = 2131821353;

  public static int h6 = 2131821354;

  public static int i6 = 2131821355;

  public static int j6 = 2131821356;

  public static int k6 = 2131821358;

  public static int l6 = 2131821359;

  public static int m6 = 2131821361;

  /**
   * n6 through I6 form another unbroken run, 2131821363 to 2131821384, 22 consecutive values.
   */
  public static int n6 = 2131821363;

  public static int o6 = 2131821364;

  public static int p6 = 2131821365;

  public static int q6 = 2131821366;

  public static int r6 = 2131821367;

  public static int s6 = 2131821368;

  public static int t6 = 2131821369;

  public static int u6 = 2131821370;

  public static int v6 = 2131821371;

  public static int w6 = 2131821372;

  public static int x6 = 2131821373;

  public static int y6 = 2131821374;

  public static int z6 = 2131821375;

  public static int A6 = 2131821376;

  public static int B6 = 2131821377;

  public static int C6 = 2131821378;

  public static int D6 = 2131821379;

  public static int E6 = 2131821380;

  public static int F6 = 2131821381;

  public static int G6 = 2131821382;

  public static int H6 = 2131821383;

  public static int I6 = 2131821384;

  public static int J6 = 2131821387;

  public static int K6 = 2131821388;

  public static int L6 = 2131821390;

  public static int M6 = 2131821392;

  public static int N6 = 2131821393;

  public static int O6 = 2131821394;

  public static int P6 = 2131821399;

  public static int Q6 = 2131821401;

  public static int R6 = 2131821402;

  public static int S6 = 2131821404;

  public static int T6 = 2131821405;

  public static int U6 = 2131821408;

  public static int V6 = 2131821411;

  public static int W6 = 2131821412;

  public static int X6 = 2131821413;

  /**
   * Y6 holds 2131821414, the highest literal value in this class; the fields after it take their
   * values from elsewhere.
   */
  public static int Y6 = 2131821414;

    // Fields added with the resources (src/main/res); each holds the id of a named resource.
    public static int actionUnavailable = com.lansatec.netspot.R.string.actionUnavailable;
    /**
     * These fields are assigned from R.string when the class is initialized instead of from
     * literals, so their values are not written here and are not part of the ascending series
     * above. They are listed in character order by name, upper case before lower, as
     * secondPageTitle comes before secondaryPlaceholder.
     */
    public static int addDescriptionLabel = com.lansatec.netspot.R.string.addDescriptionLabel;
    public static int calculationNotComplete = com.lansatec.netspot.R.string.calculationNotComplete;
    public static int doneMoving = com.lansatec.netspot.R.string.doneMoving;
    public static int editDescriptionLabel = com.lansatec.netspot.R.string.editDescriptionLabel;
    public static int editDescriptionTitle = com.lansatec.netspot.R.string.editDescriptionTitle;
    public static int firstPageTitle = com.lansatec.netspot.R.string.firstPageTitle;
    public static int folderExistsFormat = com.lansatec.netspot.R.string.folderExistsFormat;
    public static int fourthPageTitle = com.lansatec.netspot.R.string.fourthPageTitle;
    public static int heatmapEmptyMessage = com.lansatec.netspot.R.string.heatmapEmptyMessage;
    public static int hideVisualizationTitlePlan = com.lansatec.netspot.R.string.hideVisualizationTitlePlan;
    public static int hideVisualizationTitleSurvey = com.lansatec.netspot.R.string.hideVisualizationTitleSurvey;
    public static int hintCoverage = com.lansatec.netspot.R.string.hintCoverage;
    public static int hintFewPoints = com.lansatec.netspot.R.string.hintFewPoints;
    public static int hintLowCoverage = com.lansatec.netspot.R.string.hintLowCoverage;
    public static int hintPointsCount = com.lansatec.netspot.R.string.hintPointsCount;
    public static int hintPredictive = com.lansatec.netspot.R.string.hintPredictive;
    public static int itemLabelText = com.lansatec.netspot.R.string.itemLabelText;
    public static int labelCalibrateStart = com.lansatec.netspot.R.string.labelCalibrateStart;
    public static int labelCalibrateStop = com.lansatec.netspot.R.string.labelCalibrateStop;
    public static int labelLock = com.lansatec.netspot.R.string.labelLock;
    public static int labelOff = com.lansatec.netspot.R.string.labelOff;
    public static int labelOn = com.lansatec.netspot.R.string.labelOn;
    public static int labelUndo = com.lansatec.netspot.R.string.labelUndo;
    public static int labelUnlock = com.lansatec.netspot.R.string.labelUnlock;
    public static int loadingWallsAndRouters = com.lansatec.netspot.R.string.loadingWallsAndRouters;
    public static int messageCalibrate = com.lansatec.netspot.R.string.messageCalibrate;
    public static int messageConfirmDelete = com.lansatec.netspot.R.string.messageConfirmDelete;
    public static int messageLabelChanged = com.lansatec.netspot.R.string.messageLabelChanged;
    public static int nextStepMessage = com.lansatec.netspot.R.string.nextStepMessage;
    public static int nextStepNegative = com.lansatec.netspot.R.string.nextStepNegative;
    public static int nextStepPositive = com.lansatec.netspot.R.string.nextStepPositive;
    public static int noWallsNegative = com.lansatec.netspot.R.string.noWallsNegative;
    public static int noWallsPositive = com.lansatec.netspot.R.string.noWallsPositive;
    public static int noWallsWarning = com.lansatec.netspot.R.string.noWallsWarning;
    public static int placeholderValue = com.lansatec.netspot.R.string.placeholderValue;
    public static int planningTitle = com.lansatec.netspot.R.string.planningTitle;
    public static int predictiveNotReady = com.lansatec.netspot.R.string.predictiveNotReady;
    public static int renameMapTitle = com.lansatec.netspot.R.string.renameMapTitle;
    public static int routerSaveFailed = com.lansatec.netspot.R.string.routerSaveFailed;
    public static int secondPageTitle = com.lansatec.netspot.R.string.secondPageTitle;
    public static int secondaryPlaceholder = com.lansatec.netspot.R.string.secondaryPlaceholder;
    public static int snapshotExistsFormat = com.lansatec.netspot.R.string.snapshotExistsFormat;
    public static int surveyTitle = com.lansatec.netspot.R.string.surveyTitle;
    public static int surveyTitlePlan = com.lansatec.netspot.R.string.surveyTitlePlan;
    public static int surveyTitleSurvey = com.lansatec.netspot.R.string.surveyTitleSurvey;
    /**
     * tabTitle1 through tabTitle4 are four separate fields, not an array, so code that needs them
     * by position has to name each one.
     */
    public static int tabTitle1 = com.lansatec.netspot.R.string.tabTitle1;
    public static int tabTitle2 = com.lansatec.netspot.R.string.tabTitle2;
    public static int tabTitle3 = com.lansatec.netspot.R.string.tabTitle3;
    public static int tabTitle4 = com.lansatec.netspot.R.string.tabTitle4;
    public static int tertiaryPlaceholder = com.lansatec.netspot.R.string.tertiaryPlaceholder;
    public static int testFailedMessage = com.lansatec.netspot.R.string.testFailedMessage;
    public static int thirdPageTitle = com.lansatec.netspot.R.string.thirdPageTitle;
    public static int transparentSquaresLabel = com.lansatec.netspot.R.string.transparentSquaresLabel;
    public static int upgradeNote = com.lansatec.netspot.R.string.upgradeNote;
    public static int upgradeProduct = com.lansatec.netspot.R.string.upgradeProduct;
    public static int visibleNetworksTitle = com.lansatec.netspot.R.string.visibleNetworksTitle;
    public static int visualizationOptionsTitle = com.lansatec.netspot.R.string.visualizationOptionsTitle;
    public static int visualizeSubtitlePlan = com.lansatec.netspot.R.string.visualizeSubtitlePlan;
    public static int visualizeSubtitleSurvey = com.lansatec.netspot.R.string.visualizeSubtitleSurvey;
    public static int visualizeTitleFew = com.lansatec.netspot.R.string.visualizeTitleFew;
    public static int visualizeTitleMany = com.lansatec.netspot.R.string.visualizeTitleMany;
    public static int visualizeTitleSurvey = com.lansatec.netspot.R.string.visualizeTitleSurvey;
}
