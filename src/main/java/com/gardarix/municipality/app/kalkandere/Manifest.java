/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.gardarix.municipality.app.kalkandere;

public final class Manifest {
    public static final class permission {
        public final static String C2D_MESSAGE = "com.gardarix.municipality.app.kalkandere.permission.C2D_MESSAGE";
    }
}
