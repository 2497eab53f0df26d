// Stand-in for Android-PickerView's (com.contrarywind:Android-PickerView, not served here)
// TimePickerBuilder.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import java.util.Calendar;

/**
 * Only the options the app sets are kept; the library's date range, label, colour and layout
 * options are absent here.
 */
public class TimePickerBuilder {
    private final Context context;
    private final OnTimeSelectListener listener;
    private boolean[] type = {true, true, true, false, false, false};
    private String cancelText = "Cancel";
    private String submitText = "OK";
    private String title = "";
    private Calendar date;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setType(boolean[] type) { this.type = type; return this; }

    public TimePickerBuilder setCancelText(String cancelText) { this.cancelText = cancelText; return this; }

    public TimePickerBuilder setSubmitText(String submitText) { this.submitText = submitText; return this; }

    public TimePickerBuilder setTitleText(String title) { this.title = title; return this; }

    public TimePickerBuilder setDate(Calendar date) { this.date = date; return this; }

    /** The stand-in always shows a plain dialog. */
    public TimePickerBuilder isDialog(boolean isDialog) { return this; }

    public TimePickerView build() {
        return new TimePickerView(context, listener, type, cancelText, submitText, title, date);
    }
}
