// Stand-in for the Baidu face SDK (a device SDK that no registry serves): its liveness screen. There is no
// camera here: a frame handed to onCameraFrame stands for the one the camera took, and it comes
// back, JPEG in Base64, as the best image to onLivenessCompletion.
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public abstract class FaceLivenessActivity extends Activity {

    public void onCameraFrame(Bitmap frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        onLivenessCompletion(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }

    /** Called with the best image of the check, JPEG in Base64. */
    public abstract void onLivenessCompletion(String bestImage);
}
