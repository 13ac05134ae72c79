/*
 * Exposes the C2D_MESSAGE permission name as a constant nested in permission.
 */
package com.obnolix.driver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obnolix.driver.permission.C2D_MESSAGE";
    }
}
