/*
 * Holds one int constant, drawerLayoutStyle, read by name.
 */
package androidx.drawerlayout;

public abstract class R$attr {
    public static final int drawerLayoutStyle = 2130969141;
}
