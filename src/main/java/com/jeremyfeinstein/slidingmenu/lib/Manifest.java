/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public final class Manifest {
    public static final class permission {
        public final static java.lang.String C2D_MESSAGE="com.fenrolix.playtoride.permission.C2D_MESSAGE";
    }
}
