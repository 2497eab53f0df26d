// Stand-in for the logging facade that BaseCoreListener calls under the obfuscated name com.b.a.f
// (no registry serves this form): a(String) writes a debug line to Android's log.
package com.b.a;

import android.util.Log;

public final class f {

    private f() {
    }

    public static void a(String message) {
        Log.d("Logger", message);
    }
}
