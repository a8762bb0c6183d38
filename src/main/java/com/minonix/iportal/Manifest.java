/*
 * Holds the app's custom permission names as string constants, grouped in the nested permission
 * class so code can refer to the push-related permissions without repeating literals.
 */
package com.minonix.iportal;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.jluzh.iportal.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.jluzh.iportal.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.jluzh.iportal.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.jluzh.iportal.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.jluzh.iportal.permission.PUSH_WRITE_PROVIDER";
    }
}
