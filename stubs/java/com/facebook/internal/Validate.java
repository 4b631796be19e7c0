// Stand-in for the Facebook Android SDK's com.facebook.internal.Validate (sign-in, not to be had
// here): argument checks.
package com.facebook.internal;

public final class Validate {
    private Validate() {
    }

    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }
}
