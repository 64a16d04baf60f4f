/*
 * Exposes the C2D_MESSAGE permission name as a constant for other code.
 */
package com.obvalin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.driver.dataplus.permission.C2D_MESSAGE";
    }
}
