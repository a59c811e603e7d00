/*
 * Static helpers testing whether an int code equals zero or one.
 */
package control;

public abstract class CodeChecks {
    public static boolean isCodeZero(int b) {
        return b == 0;
    }

    public static boolean isCodeOne(int status) {
        return status == 1;
    }
}
