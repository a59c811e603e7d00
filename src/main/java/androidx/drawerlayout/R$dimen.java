/*
 * Holds one int constant, def_drawer_elevation, read by name.
 */
package androidx.drawerlayout;

public abstract class R$dimen {
    public static final int def_drawer_elevation = 2131165509;
}
