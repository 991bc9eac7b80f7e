package com.motorola.ccc.checkin;

public final class Manifest {

    /**
     * Permission for access to checkin properties
     */
    public static final class permission {

        /**
         * Code checking this permission must use this exact string.
         */
        public static final String ACCESS_CHECKIN_PROPERTIES = "com.motorola.permission.ACCESS_CHECKIN_PROPERTIES";
    }
}
