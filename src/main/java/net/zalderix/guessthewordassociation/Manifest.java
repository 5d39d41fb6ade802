/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package net.zalderix.guessthewordassociation;

public final class Manifest {
    public Manifest() {}
    public static final class permission {
            public static final java.lang.String C2D_MESSAGE="net.zalderix.guessthewordassociation.permission.C2D_MESSAGE";
        }
}
