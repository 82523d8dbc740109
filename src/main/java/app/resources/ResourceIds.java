package app.resources;

/**
 * Abstract only to block direct instantiation; the class holds nothing but static fields, so it is
 * used by name and never as an object.
 */
public abstract class ResourceIds {
	/**
	 * These fields are static but not final, so none is a compile-time constant. Callers read the
	 * current value at run time instead of having it inlined, any code may reassign it, and none
	 * can serve as a switch case label.
	 */
	public static int resource2131230963 = 2131230963;
	public static int resource2131231112 = 2131231112;
	public static int resource2131231270 = 2131231270;
	public static int resource2131230964 = 2131230964;
	public static int resource2131231114 = 2131231114;
	public static int resource2131231271 = 2131231271;
	public static int resource2131230965 = 2131230965;
	public static int resource2131231117 = 2131231117;
	public static int resource2131231274 = 2131231274;
	public static int resource2131230966 = 2131230966;
	public static int resource2131231118 = 2131231118;
	public static int resource2131231275 = 2131231275;
	public static int resource2131230967 = 2131230967;
	public static int resource2131231120 = 2131231120;
	public static int resource2131231276 = 2131231276;
	public static int resource2131230968 = 2131230968;
	public static int resource2131231123 = 2131231123;
	public static int resource2131231277 = 2131231277;
	public static int resource2131230969 = 2131230969;
	public static int resource2131231125 = 2131231125;
	public static int resource2131231278 = 2131231278;
	public static int resource2131230970 = 2131230970;
	public static int resource2131231126 = 2131231126;
	public static int resource2131231281 = 2131231281;
	public static int resource2131230971 = 2131230971;
	public static int resource2131231127 = 2131231127;
	public static int resource2131231282 = 2131231282;
	public static int resource2131230972 = 2131230972;
	public static int resource2131231137 = 2131231137;
	public static int resource2131231283 = 2131231283;
	public static int resource2131230976 = 2131230976;
	public static int resource2131231138 = 2131231138;
	public static int resource2131231286 = 2131231286;
	public static int resource2131230981 = 2131230981;
	public static int resource2131231143 = 2131231143;
	public static int resource2131231288 = 2131231288;
	public static int resource2131230985 = 2131230985;
	public static int resource2131231145 = 2131231145;
	public static int resource2131231289 = 2131231289;
	public static int resource2131230986 = 2131230986;
	public static int resource2131231147 = 2131231147;
	public static int resource2131231290 = 2131231290;
	public static int resource2131230987 = 2131230987;
	public static int resource2131231148 = 2131231148;
	public static int resource2131231296 = 2131231296;
	public static int resource2131230988 = 2131230988;
	public static int resource2131231149 = 2131231149;
	public static int resource2131231308 = 2131231308;
	public static int resource2131230994 = 2131230994;
	public static int resource2131231150 = 2131231150;
	public static int resource2131231310 = 2131231310;
	public static int resource2131231002 = 2131231002;
	public static int resource2131231153 = 2131231153;
	public static int resource2131231313 = 2131231313;
	public static int resource2131231003 = 2131231003;
	public static int resource2131231155 = 2131231155;
	public static int resource2131231314 = 2131231314;
	public static int resource2131231014 = 2131231014;
	public static int resource2131231156 = 2131231156;
	public static int resource2131231315 = 2131231315;
	public static int resource2131231015 = 2131231015;
	public static int resource2131231168 = 2131231168;
	public static int resource2131231316 = 2131231316;
	public static int resource2131231016 = 2131231016;
	public static int resource2131231169 = 2131231169;
	public static int resource2131231317 = 2131231317;
	public static int resource2131231027 = 2131231027;
	public static int resource2131231170 = 2131231170;
	public static int resource2131231318 = 2131231318;
	public static int resource2131231028 = 2131231028;
	public static int resource2131231171 = 2131231171;
	public static int resource2131231329 = 2131231329;
	public static int resource2131231029 = 2131231029;
	public static int resource2131231182 = 2131231182;
	public static int resource2131231330 = 2131231330;
	public static int resource2131231044 = 2131231044;
	public static int resource2131231183 = 2131231183;
	public static int resource2131231331 = 2131231331;
	/**
	 * The values drop here, from the 2131231xxx range back to 2131230852. Declaration order is not
	 * numeric order, so nothing may rely on a field's position or on the list being sorted. Each
	 * initializer is a lone literal, so reordering lines changes no value.
	 */
	public static int resource2131230852 = 2131230852;
	public static int resource2131231045 = 2131231045;
	public static int resource2131231188 = 2131231188;
	public static int resource2131231332 = 2131231332;
	public static int resource2131230856 = 2131230856;
	public static int resource2131231047 = 2131231047;
	public static int resource2131231231 = 2131231231;
	public static int resource2131230857 = 2131230857;
	public static int resource2131231050 = 2131231050;
	public static int resource2131231232 = 2131231232;
	public static int resource2131230858 = 2131230858;
	public static int resource2131231051 = 2131231051;
	public static int resource2131231233 = 2131231233;
	public static int resource2131230859 = 2131230859;
	public static int resource2131231061 = 2131231061;
	public static int resource2131231236 = 2131231236;
	public static int resource2131230860 = 2131230860;
	public static int resource2131231062 = 2131231062;
	public static int resource2131231237 = 2131231237;
	public static int resource2131230862 = 2131230862;
	public static int resource2131231072 = 2131231072;
	public static int resource2131231238 = 2131231238;
	public static int resource2131230863 = 2131230863;
	public static int resource2131231073 = 2131231073;
	public static int resource2131231239 = 2131231239;
	public static int resource2131230874 = 2131230874;
	public static int resource2131231077 = 2131231077;
	public static int resource2131231240 = 2131231240;
	public static int resource2131230875 = 2131230875;
	public static int resource2131231081 = 2131231081;
	public static int resource2131231241 = 2131231241;
	public static int resource2131230879 = 2131230879;
	public static int resource2131231082 = 2131231082;
	public static int resource2131231242 = 2131231242;
	public static int resource2131230892 = 2131230892;
	public static int resource2131231083 = 2131231083;
	public static int resource2131231248 = 2131231248;
	public static int resource2131230902 = 2131230902;
	public static int resource2131231097 = 2131231097;
	public static int resource2131231249 = 2131231249;
	public static int resource2131230924 = 2131230924;
	public static int resource2131231098 = 2131231098;
	public static int resource2131231255 = 2131231255;
	public static int resource2131230925 = 2131230925;
	public static int resource2131231099 = 2131231099;
	public static int resource2131231256 = 2131231256;
	public static int resource2131230926 = 2131230926;
	public static int resource2131231100 = 2131231100;
	public static int resource2131231258 = 2131231258;
	public static int resource2131230928 = 2131230928;
	public static int resource2131231101 = 2131231101;
	public static int resource2131231259 = 2131231259;
	public static int resource2131230931 = 2131230931;
	public static int resource2131231102 = 2131231102;
	public static int resource2131231260 = 2131231260;
	public static int resource2131230934 = 2131230934;
	public static int resource2131231103 = 2131231103;
	public static int resource2131231261 = 2131231261;
	public static int resource2131230937 = 2131230937;
	public static int resource2131231104 = 2131231104;
	public static int resource2131231262 = 2131231262;
	public static int resource2131230941 = 2131230941;
	public static int resource2131231105 = 2131231105;
	public static int resource2131231263 = 2131231263;
	public static int resource2131230942 = 2131230942;
	public static int resource2131231106 = 2131231106;
	public static int resource2131231264 = 2131231264;
	public static int resource2131230950 = 2131230950;
	public static int resource2131231107 = 2131231107;
	public static int resource2131231265 = 2131231265;
	public static int resource2131230955 = 2131230955;
	public static int resource2131231108 = 2131231108;
	public static int resource2131231266 = 2131231266;
	public static int resource2131230961 = 2131230961;
	public static int resource2131231109 = 2131231109;
	public static int resource2131231267 = 2131231267;
	public static int resource2131230962 = 2131230962;
	public static int resource2131231111 = 2131231111;
	public static int resource2131231268 = 2131231268;

}
