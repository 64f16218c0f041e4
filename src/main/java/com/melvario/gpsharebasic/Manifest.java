/*
 * Holds the package's own C2D_MESSAGE permission name as a string constant.
 */
package com.melvario.gpsharebasic;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melvario.gpsharebasic.permission.C2D_MESSAGE";
    }
}
