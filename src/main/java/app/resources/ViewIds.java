package app.resources;

/**
 * Holds int identifiers as public static fields. Each is named view_ followed by the very number
 * it holds, so a call site shows the value without opening this file. The class is abstract only
 * so that it cannot be created with new. It declares no abstract methods and no constructor, so a
 * subclass could still be written.
 */
public abstract class ViewIds {
    /**
     * Keep each name and its value equal. Code that refers to view_2131296366 expects 2131296366,
     * and changing only the number leaves the name stating a value the field no longer holds.
     * Every value in this class lies between 2131296257 and 2131297612. All are positive and below
     * Integer.MAX_VALUE, 2147483647, with 16186035 to spare above the largest.
     */
    public static int view_2131296366 = 2131296366;
    public static int view_2131296464 = 2131296464;
    public static int view_2131296570 = 2131296570;
    public static int view_2131296690 = 2131296690;
    public static int view_2131296787 = 2131296787;
    public static int view_2131296876 = 2131296876;
    public static int view_2131296996 = 2131296996;
    public static int view_2131297133 = 2131297133;
    public static int view_2131297201 = 2131297201;
    public static int view_2131297265 = 2131297265;
    public static int view_2131297399 = 2131297399;
    public static int view_2131297533 = 2131297533;

    /**
     * Blank lines only split the list into runs and carry no meaning for the compiler. Fields are
     * reached by name, so moving one between runs, or reordering a run, changes no value anywhere.
     */
    public static int view_2131296375 = 2131296375;
    public static int view_2131296465 = 2131296465;
    public static int view_2131296571 = 2131296571;
    public static int view_2131296691 = 2131296691;
    public static int view_2131296789 = 2131296789;
    public static int view_2131296878 = 2131296878;
    public static int view_2131296997 = 2131296997;
    public static int view_2131297134 = 2131297134;
    public static int view_2131297202 = 2131297202;
    public static int view_2131297273 = 2131297273;
    public static int view_2131297400 = 2131297400;
    public static int view_2131297534 = 2131297534;

    public static int view_2131296377 = 2131296377;
    public static int view_2131296471 = 2131296471;
    public static int view_2131296573 = 2131296573;
    public static int view_2131296693 = 2131296693;
    public static int view_2131296790 = 2131296790;
    public static int view_2131296880 = 2131296880;
    public static int view_2131296998 = 2131296998;
    public static int view_2131297135 = 2131297135;
    public static int view_2131297203 = 2131297203;
    public static int view_2131297290 = 2131297290;
    public static int view_2131297401 = 2131297401;
    public static int view_2131297535 = 2131297535;

    public static int view_2131296378 = 2131296378;
    public static int view_2131296472 = 2131296472;
    public static int view_2131296578 = 2131296578;
    public static int view_2131296694 = 2131296694;
    public static int view_2131296792 = 2131296792;
    public static int view_2131296883 = 2131296883;
    public static int view_2131296999 = 2131296999;
    public static int view_2131297136 = 2131297136;
    public static int view_2131297204 = 2131297204;
    public static int view_2131297291 = 2131297291;
    public static int view_2131297402 = 2131297402;
    public static int view_2131297536 = 2131297536;

    public static int view_2131296379 = 2131296379;
    public static int view_2131296473 = 2131296473;
    public static int view_2131296587 = 2131296587;
    public static int view_2131296701 = 2131296701;
    public static int view_2131296793 = 2131296793;
    public static int view_2131296884 = 2131296884;
    public static int view_2131297032 = 2131297032;
    public static int view_2131297137 = 2131297137;
    public static int view_2131297205 = 2131297205;
    public static int view_2131297292 = 2131297292;
    public static int view_2131297403 = 2131297403;
    public static int view_2131297537 = 2131297537;

    public static int view_2131296381 = 2131296381;
    public static int view_2131296474 = 2131296474;
    public static int view_2131296588 = 2131296588;
    public static int view_2131296702 = 2131296702;
    public static int view_2131296796 = 2131296796;
    public static int view_2131296885 = 2131296885;
    public static int view_2131297040 = 2131297040;
    public static int view_2131297138 = 2131297138;
    public static int view_2131297206 = 2131297206;
    public static int view_2131297296 = 2131297296;
    public static int view_2131297405 = 2131297405;
    public static int view_2131297538 = 2131297538;

    public static int view_2131296383 = 2131296383;
    public static int view_2131296485 = 2131296485;
    public static int view_2131296590 = 2131296590;
    public static int view_2131296703 = 2131296703;
    public static int view_2131296797 = 2131296797;
    public static int view_2131296886 = 2131296886;
    public static int view_2131297041 = 2131297041;
    public static int view_2131297139 = 2131297139;
    public static int view_2131297207 = 2131297207;
    public static int view_2131297299 = 2131297299;
    public static int view_2131297406 = 2131297406;
    public static int view_2131297539 = 2131297539;

    public static int view_2131296384 = 2131296384;
    public static int view_2131296486 = 2131296486;
    public static int view_2131296598 = 2131296598;
    public static int view_2131296704 = 2131296704;
    public static int view_2131296799 = 2131296799;
    public static int view_2131296887 = 2131296887;
    public static int view_2131297042 = 2131297042;
    public static int view_2131297140 = 2131297140;
    public static int view_2131297208 = 2131297208;
    public static int view_2131297300 = 2131297300;
    public static int view_2131297407 = 2131297407;
    public static int view_2131297542 = 2131297542;

    public static int view_2131296385 = 2131296385;
    public static int view_2131296487 = 2131296487;
    public static int view_2131296599 = 2131296599;
    public static int view_2131296705 = 2131296705;
    public static int view_2131296805 = 2131296805;
    public static int view_2131296888 = 2131296888;
    public static int view_2131297044 = 2131297044;
    public static int view_2131297142 = 2131297142;
    public static int view_2131297209 = 2131297209;
    public static int view_2131297302 = 2131297302;
    public static int view_2131297408 = 2131297408;
    public static int view_2131297544 = 2131297544;

    public static int view_2131296387 = 2131296387;
    public static int view_2131296488 = 2131296488;
    public static int view_2131296600 = 2131296600;
    public static int view_2131296708 = 2131296708;
    public static int view_2131296806 = 2131296806;
    public static int view_2131296889 = 2131296889;
    public static int view_2131297045 = 2131297045;
    public static int view_2131297143 = 2131297143;
    public static int view_2131297210 = 2131297210;
    public static int view_2131297304 = 2131297304;
    public static int view_2131297409 = 2131297409;
    public static int view_2131297546 = 2131297546;

    public static int view_2131296388 = 2131296388;
    public static int view_2131296489 = 2131296489;
    public static int view_2131296601 = 2131296601;
    public static int view_2131296709 = 2131296709;
    public static int view_2131296807 = 2131296807;
    public static int view_2131296890 = 2131296890;
    public static int view_2131297049 = 2131297049;
    public static int view_2131297144 = 2131297144;
    public static int view_2131297211 = 2131297211;
    public static int view_2131297309 = 2131297309;
    public static int view_2131297410 = 2131297410;
    public static int view_2131297547 = 2131297547;

    public static int view_2131296390 = 2131296390;
    public static int view_2131296490 = 2131296490;
    public static int view_2131296602 = 2131296602;
    public static int view_2131296710 = 2131296710;
    public static int view_2131296808 = 2131296808;
    public static int view_2131296891 = 2131296891;
    public static int view_2131297051 = 2131297051;
    public static int view_2131297145 = 2131297145;
    public static int view_2131297212 = 2131297212;
    public static int view_2131297310 = 2131297310;
    public static int view_2131297411 = 2131297411;
    public static int view_2131297548 = 2131297548;

    public static int view_2131296391 = 2131296391;
    public static int view_2131296491 = 2131296491;
    public static int view_2131296604 = 2131296604;
    public static int view_2131296711 = 2131296711;
    public static int view_2131296809 = 2131296809;
    public static int view_2131296892 = 2131296892;
    public static int view_2131297053 = 2131297053;
    public static int view_2131297146 = 2131297146;
    public static int view_2131297213 = 2131297213;
    public static int view_2131297317 = 2131297317;
    public static int view_2131297412 = 2131297412;
    public static int view_2131297551 = 2131297551;

    public static int view_2131296392 = 2131296392;
    public static int view_2131296492 = 2131296492;
    public static int view_2131296605 = 2131296605;
    public static int view_2131296712 = 2131296712;
    public static int view_2131296810 = 2131296810;
    public static int view_2131296893 = 2131296893;
    public static int view_2131297057 = 2131297057;
    public static int view_2131297147 = 2131297147;
    public static int view_2131297214 = 2131297214;
    public static int view_2131297320 = 2131297320;
    public static int view_2131297416 = 2131297416;
    public static int view_2131297561 = 2131297561;

    public static int view_2131296394 = 2131296394;
    public static int view_2131296493 = 2131296493;
    public static int view_2131296610 = 2131296610;
    public static int view_2131296713 = 2131296713;
    public static int view_2131296811 = 2131296811;
    public static int view_2131296894 = 2131296894;
    public static int view_2131297058 = 2131297058;
    public static int view_2131297148 = 2131297148;
    public static int view_2131297215 = 2131297215;
    public static int view_2131297322 = 2131297322;
    public static int view_2131297418 = 2131297418;
    public static int view_2131297562 = 2131297562;

    public static int view_2131296395 = 2131296395;
    public static int view_2131296494 = 2131296494;
    public static int view_2131296611 = 2131296611;
    public static int view_2131296714 = 2131296714;
    public static int view_2131296813 = 2131296813;
    public static int view_2131296895 = 2131296895;
    public static int view_2131297063 = 2131297063;
    public static int view_2131297149 = 2131297149;
    public static int view_2131297216 = 2131297216;
    public static int view_2131297324 = 2131297324;
    public static int view_2131297419 = 2131297419;
    public static int view_2131297563 = 2131297563;

    public static int view_2131296397 = 2131296397;
    public static int view_2131296495 = 2131296495;
    public static int view_2131296612 = 2131296612;
    public static int view_2131296716 = 2131296716;
    public static int view_2131296814 = 2131296814;
    public static int view_2131296896 = 2131296896;
    public static int view_2131297070 = 2131297070;
    public static int view_2131297150 = 2131297150;
    public static int view_2131297217 = 2131297217;
    public static int view_2131297325 = 2131297325;
    public static int view_2131297420 = 2131297420;
    public static int view_2131297564 = 2131297564;

    public static int view_2131296398 = 2131296398;
    public static int view_2131296496 = 2131296496;
    public static int view_2131296613 = 2131296613;
    public static int view_2131296717 = 2131296717;
    public static int view_2131296816 = 2131296816;
    public static int view_2131296897 = 2131296897;
    public static int view_2131297071 = 2131297071;
    public static int view_2131297151 = 2131297151;
    public static int view_2131297218 = 2131297218;
    public static int view_2131297326 = 2131297326;
    public static int view_2131297421 = 2131297421;
    public static int view_2131297565 = 2131297565;

    public static int view_2131296399 = 2131296399;
    public static int view_2131296497 = 2131296497;
    public static int view_2131296614 = 2131296614;
    public static int view_2131296718 = 2131296718;
    public static int view_2131296818 = 2131296818;
    public static int view_2131296898 = 2131296898;
    public static int view_2131297072 = 2131297072;
    public static int view_2131297152 = 2131297152;
    public static int view_2131297219 = 2131297219;
    public static int view_2131297332 = 2131297332;
    public static int view_2131297422 = 2131297422;
    public static int view_2131297568 = 2131297568;

    public static int view_2131296400 = 2131296400;
    public static int view_2131296498 = 2131296498;
    public static int view_2131296615 = 2131296615;
    public static int view_2131296719 = 2131296719;
    public static int view_2131296819 = 2131296819;
    public static int view_2131296899 = 2131296899;
    public static int view_2131297073 = 2131297073;
    public static int view_2131297153 = 2131297153;
    public static int view_2131297220 = 2131297220;
    public static int view_2131297334 = 2131297334;
    public static int view_2131297423 = 2131297423;
    public static int view_2131297569 = 2131297569;

    public static int view_2131296401 = 2131296401;
    public static int view_2131296499 = 2131296499;
    public static int view_2131296618 = 2131296618;
    public static int view_2131296722 = 2131296722;
    public static int view_2131296820 = 2131296820;
    public static int view_2131296900 = 2131296900;
    public static int view_2131297074 = 2131297074;
    public static int view_2131297154 = 2131297154;
    public static int view_2131297221 = 2131297221;
    public static int view_2131297336 = 2131297336;
    public static int view_2131297425 = 2131297425;
    public static int view_2131297570 = 2131297570;

    public static int view_2131296402 = 2131296402;
    public static int view_2131296500 = 2131296500;
    public static int view_2131296619 = 2131296619;
    public static int view_2131296723 = 2131296723;
    public static int view_2131296821 = 2131296821;
    public static int view_2131296901 = 2131296901;
    public static int view_2131297075 = 2131297075;
    public static int view_2131297155 = 2131297155;
    public static int view_2131297222 = 2131297222;
    public static int view_2131297337 = 2131297337;
    public static int view_2131297427 = 2131297427;
    public static int view_2131297571 = 2131297571;

    public static int view_2131296405 = 2131296405;
    public static int view_2131296501 = 2131296501;
    public static int view_2131296631 = 2131296631;
    public static int view_2131296728 = 2131296728;
    public static int view_2131296822 = 2131296822;
    public static int view_2131296902 = 2131296902;
    public static int view_2131297076 = 2131297076;
    public static int view_2131297158 = 2131297158;
    public static int view_2131297223 = 2131297223;
    public static int view_2131297338 = 2131297338;
    public static int view_2131297428 = 2131297428;
    public static int view_2131297572 = 2131297572;

    public static int view_2131296409 = 2131296409;
    public static int view_2131296502 = 2131296502;
    public static int view_2131296636 = 2131296636;
    public static int view_2131296730 = 2131296730;
    public static int view_2131296823 = 2131296823;
    public static int view_2131296903 = 2131296903;
    public static int view_2131297077 = 2131297077;
    public static int view_2131297159 = 2131297159;
    public static int view_2131297224 = 2131297224;
    public static int view_2131297339 = 2131297339;
    public static int view_2131297429 = 2131297429;
    public static int view_2131297573 = 2131297573;

    public static int view_2131296414 = 2131296414;
    public static int view_2131296503 = 2131296503;
    public static int view_2131296637 = 2131296637;
    public static int view_2131296731 = 2131296731;
    public static int view_2131296827 = 2131296827;
    public static int view_2131296904 = 2131296904;
    public static int view_2131297084 = 2131297084;
    public static int view_2131297160 = 2131297160;
    public static int view_2131297225 = 2131297225;
    public static int view_2131297340 = 2131297340;
    public static int view_2131297451 = 2131297451;
    public static int view_2131297575 = 2131297575;

    public static int view_2131296418 = 2131296418;
    public static int view_2131296504 = 2131296504;
    public static int view_2131296638 = 2131296638;
    public static int view_2131296732 = 2131296732;
    public static int view_2131296828 = 2131296828;
    public static int view_2131296905 = 2131296905;
    public static int view_2131297089 = 2131297089;
    public static int view_2131297161 = 2131297161;
    public static int view_2131297226 = 2131297226;
    public static int view_2131297341 = 2131297341;
    public static int view_2131297456 = 2131297456;
    public static int view_2131297576 = 2131297576;

    /**
     * This run and those after it hold thirteen fields rather than twelve, except the last. Its
     * first entry, 2131296257, is the smallest value in the class. Nothing here depends on run
     * size or on values rising through the file, so a new field may go in any run.
     */
    public static int view_2131296257 = 2131296257;
    public static int view_2131296419 = 2131296419;
    public static int view_2131296505 = 2131296505;
    public static int view_2131296639 = 2131296639;
    public static int view_2131296733 = 2131296733;
    public static int view_2131296829 = 2131296829;
    public static int view_2131296906 = 2131296906;
    public static int view_2131297091 = 2131297091;
    public static int view_2131297162 = 2131297162;
    public static int view_2131297227 = 2131297227;
    public static int view_2131297344 = 2131297344;
    public static int view_2131297467 = 2131297467;
    public static int view_2131297577 = 2131297577;

    public static int view_2131296268 = 2131296268;
    public static int view_2131296425 = 2131296425;
    public static int view_2131296506 = 2131296506;
    public static int view_2131296646 = 2131296646;
    public static int view_2131296734 = 2131296734;
    public static int view_2131296830 = 2131296830;
    public static int view_2131296907 = 2131296907;
    public static int view_2131297092 = 2131297092;
    public static int view_2131297163 = 2131297163;
    public static int view_2131297228 = 2131297228;
    public static int view_2131297345 = 2131297345;
    public static int view_2131297470 = 2131297470;
    public static int view_2131297578 = 2131297578;

    public static int view_2131296272 = 2131296272;
    public static int view_2131296427 = 2131296427;
    public static int view_2131296507 = 2131296507;
    public static int view_2131296654 = 2131296654;
    public static int view_2131296735 = 2131296735;
    public static int view_2131296831 = 2131296831;
    public static int view_2131296908 = 2131296908;
    public static int view_2131297094 = 2131297094;
    public static int view_2131297164 = 2131297164;
    public static int view_2131297229 = 2131297229;
    public static int view_2131297346 = 2131297346;
    public static int view_2131297474 = 2131297474;
    public static int view_2131297579 = 2131297579;

    public static int view_2131296273 = 2131296273;
    public static int view_2131296429 = 2131296429;
    public static int view_2131296508 = 2131296508;
    public static int view_2131296656 = 2131296656;
    public static int view_2131296736 = 2131296736;
    public static int view_2131296835 = 2131296835;
    public static int view_2131296909 = 2131296909;
    public static int view_2131297097 = 2131297097;
    public static int view_2131297165 = 2131297165;
    public static int view_2131297230 = 2131297230;
    public static int view_2131297347 = 2131297347;
    public static int view_2131297476 = 2131297476;
    public static int view_2131297581 = 2131297581;

    public static int view_2131296276 = 2131296276;
    public static int view_2131296432 = 2131296432;
    public static int view_2131296516 = 2131296516;
    public static int view_2131296661 = 2131296661;
    public static int view_2131296737 = 2131296737;
    public static int view_2131296836 = 2131296836;
    public static int view_2131296914 = 2131296914;
    public static int view_2131297098 = 2131297098;
    public static int view_2131297166 = 2131297166;
    public static int view_2131297231 = 2131297231;
    public static int view_2131297348 = 2131297348;
    public static int view_2131297480 = 2131297480;
    public static int view_2131297582 = 2131297582;

    public static int view_2131296277 = 2131296277;
    public static int view_2131296433 = 2131296433;
    public static int view_2131296517 = 2131296517;
    public static int view_2131296668 = 2131296668;
    public static int view_2131296738 = 2131296738;
    public static int view_2131296837 = 2131296837;
    public static int view_2131296930 = 2131296930;
    public static int view_2131297100 = 2131297100;
    public static int view_2131297167 = 2131297167;
    public static int view_2131297232 = 2131297232;
    public static int view_2131297349 = 2131297349;
    public static int view_2131297484 = 2131297484;
    public static int view_2131297583 = 2131297583;

    public static int view_2131296278 = 2131296278;
    public static int view_2131296439 = 2131296439;
    public static int view_2131296518 = 2131296518;
    public static int view_2131296670 = 2131296670;
    public static int view_2131296739 = 2131296739;
    public static int view_2131296844 = 2131296844;
    public static int view_2131296931 = 2131296931;
    public static int view_2131297101 = 2131297101;
    public static int view_2131297168 = 2131297168;
    public static int view_2131297233 = 2131297233;
    public static int view_2131297350 = 2131297350;
    public static int view_2131297488 = 2131297488;
    public static int view_2131297584 = 2131297584;

    public static int view_2131296334 = 2131296334;
    public static int view_2131296440 = 2131296440;
    public static int view_2131296522 = 2131296522;
    public static int view_2131296671 = 2131296671;
    public static int view_2131296741 = 2131296741;
    public static int view_2131296851 = 2131296851;
    public static int view_2131296938 = 2131296938;
    public static int view_2131297102 = 2131297102;
    public static int view_2131297170 = 2131297170;
    public static int view_2131297234 = 2131297234;
    public static int view_2131297351 = 2131297351;
    public static int view_2131297491 = 2131297491;
    public static int view_2131297585 = 2131297585;

    public static int view_2131296335 = 2131296335;
    public static int view_2131296441 = 2131296441;
    public static int view_2131296533 = 2131296533;
    public static int view_2131296672 = 2131296672;
    public static int view_2131296742 = 2131296742;
    public static int view_2131296852 = 2131296852;
    public static int view_2131296948 = 2131296948;
    public static int view_2131297103 = 2131297103;
    public static int view_2131297172 = 2131297172;
    public static int view_2131297235 = 2131297235;
    public static int view_2131297352 = 2131297352;
    public static int view_2131297492 = 2131297492;
    public static int view_2131297586 = 2131297586;

    public static int view_2131296336 = 2131296336;
    public static int view_2131296442 = 2131296442;
    public static int view_2131296535 = 2131296535;
    public static int view_2131296673 = 2131296673;
    public static int view_2131296743 = 2131296743;
    public static int view_2131296854 = 2131296854;
    public static int view_2131296949 = 2131296949;
    public static int view_2131297104 = 2131297104;
    public static int view_2131297174 = 2131297174;
    public static int view_2131297236 = 2131297236;
    public static int view_2131297353 = 2131297353;
    public static int view_2131297493 = 2131297493;
    public static int view_2131297587 = 2131297587;

    public static int view_2131296339 = 2131296339;
    public static int view_2131296443 = 2131296443;
    public static int view_2131296536 = 2131296536;
    public static int view_2131296674 = 2131296674;
    public static int view_2131296744 = 2131296744;
    public static int view_2131296855 = 2131296855;
    public static int view_2131296950 = 2131296950;
    public static int view_2131297106 = 2131297106;
    public static int view_2131297175 = 2131297175;
    public static int view_2131297237 = 2131297237;
    public static int view_2131297354 = 2131297354;
    public static int view_2131297495 = 2131297495;
    public static int view_2131297588 = 2131297588;

    public static int view_2131296340 = 2131296340;
    public static int view_2131296444 = 2131296444;
    public static int view_2131296537 = 2131296537;
    public static int view_2131296675 = 2131296675;
    public static int view_2131296745 = 2131296745;
    public static int view_2131296856 = 2131296856;
    public static int view_2131296951 = 2131296951;
    public static int view_2131297107 = 2131297107;
    public static int view_2131297177 = 2131297177;
    public static int view_2131297238 = 2131297238;
    public static int view_2131297355 = 2131297355;
    public static int view_2131297498 = 2131297498;
    public static int view_2131297589 = 2131297589;

    public static int view_2131296343 = 2131296343;
    public static int view_2131296445 = 2131296445;
    public static int view_2131296539 = 2131296539;
    public static int view_2131296676 = 2131296676;
    public static int view_2131296749 = 2131296749;
    public static int view_2131296859 = 2131296859;
    public static int view_2131296952 = 2131296952;
    public static int view_2131297108 = 2131297108;
    public static int view_2131297178 = 2131297178;
    public static int view_2131297239 = 2131297239;
    public static int view_2131297356 = 2131297356;
    public static int view_2131297499 = 2131297499;
    public static int view_2131297590 = 2131297590;

    public static int view_2131296344 = 2131296344;
    public static int view_2131296446 = 2131296446;
    public static int view_2131296540 = 2131296540;
    public static int view_2131296677 = 2131296677;
    public static int view_2131296751 = 2131296751;
    public static int view_2131296861 = 2131296861;
    public static int view_2131296953 = 2131296953;
    public static int view_2131297109 = 2131297109;
    public static int view_2131297180 = 2131297180;
    public static int view_2131297241 = 2131297241;
    public static int view_2131297367 = 2131297367;
    public static int view_2131297501 = 2131297501;
    public static int view_2131297591 = 2131297591;

    public static int view_2131296345 = 2131296345;
    public static int view_2131296447 = 2131296447;
    public static int view_2131296546 = 2131296546;
    public static int view_2131296678 = 2131296678;
    public static int view_2131296753 = 2131296753;
    public static int view_2131296863 = 2131296863;
    public static int view_2131296954 = 2131296954;
    public static int view_2131297110 = 2131297110;
    public static int view_2131297181 = 2131297181;
    public static int view_2131297242 = 2131297242;
    public static int view_2131297374 = 2131297374;
    public static int view_2131297504 = 2131297504;
    public static int view_2131297601 = 2131297601;

    public static int view_2131296346 = 2131296346;
    public static int view_2131296449 = 2131296449;
    public static int view_2131296550 = 2131296550;
    public static int view_2131296679 = 2131296679;
    public static int view_2131296759 = 2131296759;
    public static int view_2131296864 = 2131296864;
    public static int view_2131296978 = 2131296978;
    public static int view_2131297113 = 2131297113;
    public static int view_2131297182 = 2131297182;
    public static int view_2131297243 = 2131297243;
    public static int view_2131297375 = 2131297375;
    public static int view_2131297506 = 2131297506;
    public static int view_2131297603 = 2131297603;

    public static int view_2131296347 = 2131296347;
    public static int view_2131296450 = 2131296450;
    public static int view_2131296554 = 2131296554;
    public static int view_2131296680 = 2131296680;
    public static int view_2131296760 = 2131296760;
    public static int view_2131296865 = 2131296865;
    public static int view_2131296982 = 2131296982;
    public static int view_2131297115 = 2131297115;
    public static int view_2131297184 = 2131297184;
    public static int view_2131297244 = 2131297244;
    public static int view_2131297376 = 2131297376;
    public static int view_2131297507 = 2131297507;
    public static int view_2131297604 = 2131297604;

    public static int view_2131296348 = 2131296348;
    public static int view_2131296451 = 2131296451;
    public static int view_2131296555 = 2131296555;
    public static int view_2131296681 = 2131296681;
    public static int view_2131296767 = 2131296767;
    public static int view_2131296866 = 2131296866;
    public static int view_2131296984 = 2131296984;
    public static int view_2131297117 = 2131297117;
    public static int view_2131297185 = 2131297185;
    public static int view_2131297248 = 2131297248;
    public static int view_2131297380 = 2131297380;
    public static int view_2131297515 = 2131297515;
    public static int view_2131297605 = 2131297605;

    public static int view_2131296349 = 2131296349;
    public static int view_2131296452 = 2131296452;
    public static int view_2131296556 = 2131296556;
    public static int view_2131296682 = 2131296682;
    public static int view_2131296768 = 2131296768;
    public static int view_2131296867 = 2131296867;
    public static int view_2131296988 = 2131296988;
    public static int view_2131297123 = 2131297123;
    public static int view_2131297187 = 2131297187;
    public static int view_2131297249 = 2131297249;
    public static int view_2131297381 = 2131297381;
    public static int view_2131297517 = 2131297517;
    public static int view_2131297606 = 2131297606;

    public static int view_2131296350 = 2131296350;
    public static int view_2131296454 = 2131296454;
    public static int view_2131296557 = 2131296557;
    public static int view_2131296683 = 2131296683;
    public static int view_2131296769 = 2131296769;
    public static int view_2131296868 = 2131296868;
    public static int view_2131296989 = 2131296989;
    public static int view_2131297126 = 2131297126;
    public static int view_2131297188 = 2131297188;
    public static int view_2131297251 = 2131297251;
    public static int view_2131297384 = 2131297384;
    public static int view_2131297518 = 2131297518;
    public static int view_2131297607 = 2131297607;

    public static int view_2131296351 = 2131296351;
    public static int view_2131296455 = 2131296455;
    public static int view_2131296562 = 2131296562;
    public static int view_2131296684 = 2131296684;
    public static int view_2131296779 = 2131296779;
    public static int view_2131296869 = 2131296869;
    public static int view_2131296990 = 2131296990;
    public static int view_2131297127 = 2131297127;
    public static int view_2131297189 = 2131297189;
    public static int view_2131297253 = 2131297253;
    public static int view_2131297385 = 2131297385;
    public static int view_2131297519 = 2131297519;
    public static int view_2131297608 = 2131297608;

    public static int view_2131296352 = 2131296352;
    public static int view_2131296456 = 2131296456;
    public static int view_2131296564 = 2131296564;
    public static int view_2131296685 = 2131296685;
    public static int view_2131296780 = 2131296780;
    public static int view_2131296870 = 2131296870;
    public static int view_2131296991 = 2131296991;
    public static int view_2131297128 = 2131297128;
    public static int view_2131297192 = 2131297192;
    public static int view_2131297254 = 2131297254;
    public static int view_2131297386 = 2131297386;
    public static int view_2131297520 = 2131297520;
    public static int view_2131297609 = 2131297609;

    public static int view_2131296354 = 2131296354;
    public static int view_2131296457 = 2131296457;
    public static int view_2131296566 = 2131296566;
    public static int view_2131296686 = 2131296686;
    public static int view_2131296781 = 2131296781;
    public static int view_2131296871 = 2131296871;
    public static int view_2131296992 = 2131296992;
    public static int view_2131297129 = 2131297129;
    public static int view_2131297193 = 2131297193;
    public static int view_2131297255 = 2131297255;
    public static int view_2131297387 = 2131297387;
    public static int view_2131297521 = 2131297521;
    public static int view_2131297610 = 2131297610;

    public static int view_2131296355 = 2131296355;
    public static int view_2131296459 = 2131296459;
    public static int view_2131296567 = 2131296567;
    public static int view_2131296687 = 2131296687;
    public static int view_2131296782 = 2131296782;
    public static int view_2131296872 = 2131296872;
    public static int view_2131296993 = 2131296993;
    public static int view_2131297130 = 2131297130;
    public static int view_2131297194 = 2131297194;
    public static int view_2131297256 = 2131297256;
    public static int view_2131297390 = 2131297390;
    public static int view_2131297525 = 2131297525;
    public static int view_2131297611 = 2131297611;

    public static int view_2131296358 = 2131296358;
    public static int view_2131296460 = 2131296460;
    public static int view_2131296568 = 2131296568;
    public static int view_2131296688 = 2131296688;
    public static int view_2131296783 = 2131296783;
    public static int view_2131296873 = 2131296873;
    public static int view_2131296994 = 2131296994;
    public static int view_2131297131 = 2131297131;
    public static int view_2131297197 = 2131297197;
    public static int view_2131297263 = 2131297263;
    public static int view_2131297391 = 2131297391;
    public static int view_2131297531 = 2131297531;
    public static int view_2131297612 = 2131297612;

    /**
     * A new identifier needs a name not already used in this class, or compilation fails. Two
     * differently named fields could still hold the same number, and the compiler does not check
     * for that.
     */
    public static int view_2131296364 = 2131296364;
    public static int view_2131296462 = 2131296462;
    public static int view_2131296569 = 2131296569;
    public static int view_2131296689 = 2131296689;
    public static int view_2131296784 = 2131296784;
    public static int view_2131296874 = 2131296874;
    public static int view_2131296995 = 2131296995;
    public static int view_2131297132 = 2131297132;
    public static int view_2131297198 = 2131297198;
    public static int view_2131297264 = 2131297264;
    public static int view_2131297398 = 2131297398;
    public static int view_2131297532 = 2131297532;
}
