package com.pritenia.samboapp;

/**
 * Holds permission name constants declared for this package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission for cloud to device messaging.
         */
        public static final String C2D_MESSAGE="com.pritenia.samboapp.permission.C2D_MESSAGE";
    }
}
