/*
 * Declares one custom permission name string under the app's package.
 */
package com.sellalor.pocketdoctor;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.sellalor.pocketdoctor.permission.JPUSH_MESSAGE";
    }
}
