/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package my.obnenia.nour.visage2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="my.obnenia.nour.visage2.permission.C2D_MESSAGE";
    }
}
