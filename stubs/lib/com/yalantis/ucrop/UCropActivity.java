// Stand-in for uCrop's crop screen: crops the middle of the source to the requested aspect ratio,
// scales it down to the maximum size, writes it as JPEG to the output Uri and returns that Uri.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT);
        try (InputStream source = getContentResolver().openInputStream(in.getParcelableExtra(UCrop.EXTRA_INPUT))) {
            Bitmap bitmap = BitmapFactory.decodeStream(source);
            if (bitmap == null) {
                throw new IllegalArgumentException("The source is not a picture");
            }
            float ratio = in.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0) / Math.max(1e-6f, in.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0));
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (ratio > 0) {
                if (width > height * ratio) {
                    width = Math.round(height * ratio);
                } else {
                    height = Math.round(width / ratio);
                }
            }
            // Unlike uCrop's real crop screen, where the user moves and zooms the crop frame, this
            // stub shows no screen and takes the centred area at once. Its result carries only the
            // output Uri, not the cropped size or offset.
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
            float scale = Math.min(1f, Math.min(
                    (float) in.getIntExtra(UCrop.EXTRA_MAX_X, width) / width,
                    (float) in.getIntExtra(UCrop.EXTRA_MAX_Y, height) / height));
            if (scale < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.round(width * scale), Math.round(height * scale), true);
            }
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}
