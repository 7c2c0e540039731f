/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package ie.fenravio.puppydoctor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ie.fenravio.puppydoctor.permission.C2D_MESSAGE";
    }
}
