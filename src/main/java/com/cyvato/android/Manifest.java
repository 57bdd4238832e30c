/*
 * Exposes the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.cyvato.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyvato.android.permission.C2D_MESSAGE";
    }
}
