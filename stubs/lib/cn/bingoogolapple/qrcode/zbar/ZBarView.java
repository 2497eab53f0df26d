// Stand-in for BGA's ZBar scanner view (cn.bingoogolapple:bga-zbar 1.1.x, not served): the QRCodeView stand-in,
// decoding with zxing's core in place of the native ZBar library.
package cn.bingoogolapple.qrcode.zbar;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZBarView extends QRCodeView {

    public ZBarView(Context context) {
        this(context, null);
    }

    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
