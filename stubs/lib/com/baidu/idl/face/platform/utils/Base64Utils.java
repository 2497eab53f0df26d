// Stand-in for the Baidu face SDK (a device SDK that no registry serves): its Base64 helper.
package com.baidu.idl.face.platform.utils;

import android.util.Base64;

public class Base64Utils {

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }
}
