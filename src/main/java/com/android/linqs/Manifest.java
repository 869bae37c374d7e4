/*
 * Declares a permission name string as a constant for this package.
 */
package com.android.linqs;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.android.linqs.permission.MAPS_RECEIVE";
    }
}
