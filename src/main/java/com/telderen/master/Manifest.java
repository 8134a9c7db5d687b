/*
 * Holds the package's custom permission names as string constants.
 */
package com.telderen.master;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telderen.master.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="com.telderen.master.permission.MAPS_RECEIVE";
 
    }

}
