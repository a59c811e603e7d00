package res;

/**
 * This holder is abstract so it cannot be instantiated directly. Its fields are static final ints,
 * which makes them compile-time constants. Any class that reads one gets a copy of the value
 * inlined at compile time. Editing a value here therefore has no effect on classes that were
 * compiled earlier until they are recompiled too.
 */
public abstract class ColorIds {

  /**
   * Each field name and its value must stay paired exactly as listed. Code refers to the name,
   * while the value is what gets compared or passed at run time. The declaration order has no
   * effect on the values.
   */
  public static final int color_7f040036 = 2130968630;
  public static final int color_7f04010b = 2130968843;
  public static final int color_7f040377 = 2130969463;
  public static final int color_7f04010d = 2130968845;
  public static final int color_7f040389 = 2130969481;
  public static final int color_7f04010e = 2130968846;
  public static final int color_7f04038f = 2130969487;
  public static final int color_7f04010f = 2130968847;
  public static final int color_7f0403a2 = 2130969506;
  public static final int color_7f040110 = 2130968848;
  public static final int color_7f04042b = 2130969643;
  public static final int color_7f040111 = 2130968849;
  public static final int color_7f040432 = 2130969650;
  public static final int color_7f040112 = 2130968850;
  public static final int color_7f040489 = 2130969737;
  public static final int color_7f040113 = 2130968851;
  public static final int color_7f04048a = 2130969738;
  public static final int color_7f040114 = 2130968852;
  public static final int color_7f0404ca = 2130969802;
  public static final int color_7f040115 = 2130968853;
  public static final int color_7f0404d3 = 2130969811;
  public static final int color_7f040116 = 2130968854;
  public static final int color_7f040528 = 2130969896;
  public static final int color_7f040117 = 2130968855;
  public static final int color_7f04052b = 2130969899;
  public static final int color_7f040118 = 2130968856;
  public static final int color_7f040548 = 2130969928;
  public static final int color_7f04016a = 2130968938;
  public static final int color_7f040568 = 2130969960;
  public static final int color_7f04016c = 2130968940;
  public static final int color_7f04056b = 2130969963;
  public static final int color_7f040173 = 2130968947;
  public static final int color_7f040573 = 2130969971;
  public static final int color_7f04018c = 2130968972;
  public static final int color_7f040585 = 2130969989;
  public static final int color_7f0401ac = 2130969004;
  public static final int color_7f04058c = 2130969996;
  public static final int color_7f0401b6 = 2130969014;
  public static final int color_7f0405b3 = 2130970035;
  public static final int color_7f0401b7 = 2130969015;
  public static final int color_7f0405b8 = 2130970040;
  public static final int color_7f0401b8 = 2130969016;
  public static final int color_7f0405c6 = 2130970054;
  public static final int color_7f0401b9 = 2130969017;
  public static final int color_7f0405cb = 2130970059;
  public static final int color_7f0401bb = 2130969019;
  public static final int color_7f04062a = 2130970154;
  public static final int color_7f0401bd = 2130969021;
  public static final int color_7f04062b = 2130970155;
  public static final int color_7f04020a = 2130969098;
  public static final int color_7f0406ae = 2130970286;
  public static final int color_7f04028d = 2130969229;
  public static final int color_7f0406b7 = 2130970295;
  public static final int color_7f040296 = 2130969238;
  public static final int color_7f0406e8 = 2130970344;
  public static final int color_7f040047 = 2130968647;
  public static final int color_7f040299 = 2130969241;
  public static final int color_7f0406e9 = 2130970345;
  public static final int color_7f040048 = 2130968648;
  public static final int color_7f04029c = 2130969244;
  public static final int color_7f0406ea = 2130970346;
  public static final int color_7f04004b = 2130968651;
  public static final int color_7f04029d = 2130969245;
  public static final int color_7f0406eb = 2130970347;
  public static final int color_7f04004d = 2130968653;
  public static final int color_7f0402da = 2130969306;
  public static final int color_7f0406ec = 2130970348;
  public static final int color_7f040088 = 2130968712;
  public static final int color_7f0402dc = 2130969308;
  public static final int color_7f0406ed = 2130970349;
  public static final int color_7f0400a3 = 2130968739;
  public static final int color_7f0402dd = 2130969309;
  public static final int color_7f0406ee = 2130970350;
  public static final int color_7f0400a6 = 2130968742;
  public static final int color_7f0402e4 = 2130969316;
  public static final int color_7f0406ef = 2130970351;
  public static final int color_7f0400a8 = 2130968744;
  public static final int color_7f0402e7 = 2130969319;
  public static final int color_7f0406f0 = 2130970352;
  public static final int color_7f0400b4 = 2130968756;
  public static final int color_7f0402f2 = 2130969330;
  public static final int color_7f0406f1 = 2130970353;
  public static final int color_7f0400b6 = 2130968758;
  public static final int color_7f0402f3 = 2130969331;
  public static final int color_7f0406f2 = 2130970354;
  public static final int color_7f0400e0 = 2130968800;
  public static final int color_7f040302 = 2130969346;
  public static final int color_7f0406f3 = 2130970355;
  public static final int color_7f0400e1 = 2130968801;
  public static final int color_7f040303 = 2130969347;
  public static final int color_7f0406f4 = 2130970356;
  public static final int color_7f0400e3 = 2130968803;
  public static final int color_7f04030e = 2130969358;
  public static final int color_7f0406f5 = 2130970357;
  public static final int color_7f0400e5 = 2130968805;
  public static final int color_7f04031f = 2130969375;
  public static final int color_7f04070c = 2130970380;
  public static final int color_7f0400e7 = 2130968807;
  public static final int color_7f04032b = 2130969387;
  public static final int color_7f04070d = 2130970381;
  public static final int color_7f0400fc = 2130968828;
  public static final int color_7f040330 = 2130969392;
  public static final int color_7f04070e = 2130970382;
  public static final int color_7f0400fd = 2130968829;
  public static final int color_7f040331 = 2130969393;
  public static final int color_7f040102 = 2130968834;
  public static final int color_7f040355 = 2130969429;
  public static final int color_7f040103 = 2130968835;
  public static final int color_7f040356 = 2130969430;
  public static final int color_7f040104 = 2130968836;
  public static final int color_7f040357 = 2130969431;
  public static final int color_7f040105 = 2130968837;
  public static final int color_7f040358 = 2130969432;
  public static final int color_7f040106 = 2130968838;
  public static final int color_7f04035e = 2130969438;
  public static final int color_7f040108 = 2130968840;
  public static final int color_7f040364 = 2130969444;
  public static final int color_7f040109 = 2130968841;
  public static final int color_7f04036c = 2130969452;
  public static final int color_7f04010a = 2130968842;
  public static final int color_7f040376 = 2130969462;
}
