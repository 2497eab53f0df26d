// Stand-in for Android-PickerView's (com.contrarywind:Android-PickerView, not served here)
// TimePickerBuilder, under the obfuscated names the app calls: a(boolean[]) = setType,
// b(String) = setCancelText, a(String) = setSubmitText, c(String) = setTitleText,
// a(Calendar) = setDate, a(boolean) = isDialog, a() = build.
package com.bigkoo.pickerview.b;

import android.content.Context;
import com.bigkoo.pickerview.d.e;
import com.bigkoo.pickerview.f.b_2;
import java.util.Calendar;

public class a_2 {
    private final Context context;
    private final e listener;
    private boolean[] type = {true, true, true, false, false, false};
    private String cancelText = "Cancel";
    private String submitText = "OK";
    private String title = "";
    private Calendar date;

    public a_2(Context context, e listener) {
        this.context = context;
        this.listener = listener;
    }

    public a_2 a(boolean[] type) { this.type = type; return this; }

    public a_2 b(String cancelText) { this.cancelText = cancelText; return this; }

    public a_2 a(String submitText) { this.submitText = submitText; return this; }

    public a_2 c(String title) { this.title = title; return this; }

    public a_2 a(Calendar date) { this.date = date; return this; }

    /** isDialog: the stand-in always shows a plain dialog. */
    public a_2 a(boolean isDialog) { return this; }

    public b_2 a() {
        return new b_2(context, listener, type, cancelText, submitText, title, date);
    }
}
