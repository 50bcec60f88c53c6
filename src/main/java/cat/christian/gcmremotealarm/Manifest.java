/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package cat.christian.gcmremotealarm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cat.christian.gcmremotealarm.permission.C2D_MESSAGE";
    }
}
