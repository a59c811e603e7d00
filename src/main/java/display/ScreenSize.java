package display;

/**
 * Screen size simple representation.
 */
public class ScreenSize {
    
    /**
    * Screen size, 240x320.
    */
    public static final ScreenSize SIZE_240X320 = new ScreenSize( 240, 320, "240x320");

    /**
    * Screen size, 320x240.
    */
    public static final ScreenSize SIZE_320X240 = new ScreenSize( 320, 240, "320x240");

    /**
    * Screen size, 360x480.
    */
    public static final ScreenSize SIZE_360X480 = new ScreenSize( 360, 480, "360x480");

    /**
    * Screen size, 480x360.
    */
    public static final ScreenSize SIZE_480X360 = new ScreenSize( 480, 360, "480x360");

    /**
    * Screen size, 360x640.
    */
    public static final ScreenSize SIZE_360X640 = new ScreenSize( 360, 640, "360x640");

    /**
    * Screen size, 640x360.
    */
    public static final ScreenSize SIZE_640X360 = new ScreenSize( 640, 360, "640x360");

    /**
    * Screen size, 480x320.
    */
    public static final ScreenSize SIZE_480X320 = new ScreenSize( 480, 320, "480x320");

    /**
    * Screen size, 320x480.
    */
    public static final ScreenSize SIZE_320X480 = new ScreenSize( 320, 480, "320x480");

    /**
    * Screen size, 480x640.
    */
    public static final ScreenSize SIZE_480X640 = new ScreenSize( 480, 640, "480x640");

    /**
    * Screen size, 640x480.
    */
    public static final ScreenSize SIZE_640X480 = new ScreenSize( 640, 480, "640x480");

    /**
    * Screen size, 480x800.
    */
    public static final ScreenSize SIZE_480X800 = new ScreenSize( 480, 800, "480x800");

    /**
    * Screen size, 800x480.
    */
    public static final ScreenSize SIZE_800X480 = new ScreenSize( 800, 480, "800x480");

    /**
    * Screen size, 480x854.
    */
    public static final ScreenSize SIZE_480X854 = new ScreenSize( 480, 854, "480x854");

    /**
    * Screen size, 854x480.
    */
    public static final ScreenSize SIZE_854X480 = new ScreenSize( 854, 480, "854x480");

    /**
    * Screen size, 240x400.
    */
    public static final ScreenSize SIZE_240X400 = new ScreenSize( 240, 400, "240x400");

    /**
    * Screen size, 400x240.
    */
    public static final ScreenSize SIZE_400X240 = new ScreenSize( 400, 240, "400x240");

    /**
    * Screen size, 600x1024.
    */
    public static final ScreenSize SIZE_600X1024 = new ScreenSize( 600, 1024, "600x1024");

    /**
    * Screen size, 1024x600.
    */
    public static final ScreenSize SIZE_1024X600 = new ScreenSize( 1024, 600, "1024x600");

    /**
    * Screen size, 1280x720.
    */
    public static final ScreenSize SIZE_1280X720 = new ScreenSize( 1280, 720, "1280x720");

    /**
    * Screen size, 1920x1080.
    */
    public static final ScreenSize SIZE_1920X1080 = new ScreenSize( 1920, 1080, "1920x1080");

    /**
     * Screen sizes list.
     */
    public static final ScreenSize[] SIZES_ALL = new ScreenSize[] { 
				SIZE_320X240,
				SIZE_240X320,
				SIZE_400X240,
				SIZE_240X400,
				SIZE_360X480,
				SIZE_480X360,
				SIZE_360X640,
				SIZE_640X360,
				SIZE_320X480,
				SIZE_480X320,
				SIZE_480X640,
				SIZE_640X480,
				SIZE_480X800,
				SIZE_800X480,
				SIZE_480X854,
				SIZE_854X480,
				SIZE_600X1024,
				SIZE_1024X600 
	};;
	
    /**
     * Common screen sizes.
     */
    public static final ScreenSize[] SIZES_COMMON = new ScreenSize[] { 
    		SIZE_320X240, 
    		SIZE_640X480, 
    		SIZE_800X480, 
    		SIZE_1280X720};

    /**
     * Screen size, width in pixels.
     */
    public final int width;
    
    /**
     * Screen size, height in pixels.
     */
    public final int height;

    /**
     * Screen size name.
     */
    public final String label;
    
    /**
     * Creates new screen size.
     * @param w - width in pixels
     * @param h - height in pixels
     * @param lbl - size name
     */
    public ScreenSize( final int w, final int h, final String lbl) {
        // Values are stored as given; the label is not derived from the width and height.
        width = w;
        height = h;
        label = lbl;
    }
    
    /**
     * Checks whether aspect ratio is out of range. Width and height may be assigned in reverse order.
     * @param pRealWidth - real screen width.
     * @param pRealHeight - real screen height.
     * @param pW - width to compare.
     * @param pH - height to compare.
     * @return true if the ratios differ too much
     */
    public static boolean isAspectDifferent( final int pRealWidth, final int pRealHeight, final int pW, final int pH) {
        // Each ratio compares real to candidate size on one axis; for 480x800 against 240x400 both
        // are 2.0, so the quotient is 1.0 and in range.
        float ratio2 =  pRealHeight / (float) pH; 
        float ratio1 =  pRealWidth / (float) pW; 
        // Arguments are passed height ratio first; the check is symmetric around 1, so swapping
        // them gives the same answer.
        return isRatioOutOfRange( ratio2, ratio1);
    }

	/**
	 * Check if difference between aspect ratios is out of allowed range.
	 * @param pAspectRatio1
	 * @param pAspectRatio2
	 * @return true if the quotient is above 1.15 or below 1 / 1.15
	 */
	public static boolean isRatioOutOfRange( final float pAspectRatio1, final float pAspectRatio2) {
	    // The lower bound 0.8695652173913044 is 1 / 1.15, so the allowed band is the same either
	    // way around; 1.2 / 1.0 = 1.2 is out of range.
	    double ratio2 =  pAspectRatio1 / pAspectRatio2; 
		// Equal ratios give exactly 1.0 and never count as different.
		return ( ratio2 > 1.15) || ( ratio2 < 0.8695652173913044);
	}
}
