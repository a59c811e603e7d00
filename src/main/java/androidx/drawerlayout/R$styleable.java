/*
 * Groups int arrays of attribute ids under style names, plus one int constant. Each array keeps a
 * fixed order of entries, so any value read by position depends on that order staying the same.
 * DrawerLayout holds one entry; the other arrays hold two to twelve.
 */
package androidx.drawerlayout;

public abstract class R$styleable {
    /**
     * Value 0 is the position of the only entry in the one-element DrawerLayout array.
     */
    public static final int DrawerLayout_elevation = 0;
    public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968636, 2130969557};
    public static final int[] DrawerLayout = new int[]{2130969153};
    public static final int[] FontFamily = new int[]{2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293};
    public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969285, 2130969294, 2130969295, 2130969296, 2130970325};
    public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = new int[]{16843173, 16844052};
}
