package tortevan.es.hd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name for receiving push messages addressed to this package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="tortevan.es.hd.permission.C2D_MESSAGE";
    }
}
