// Stand-in for Android-PickerView's (com.contrarywind:Android-PickerView, not served here)
// TimePickerView. It shows a dialog with a
// DatePicker and (when the type asks for hours or minutes) a TimePicker; the submit button hands
// the date and time the user set to the listener, cancel closes it.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import java.util.Calendar;

public class TimePickerView {
    private final Context context;
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final String cancelText;
    private final String submitText;
    private final String title;
    private final Calendar date;
    private AlertDialog dialog;

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, String cancelText, String submitText, String title, Calendar date) {
        this.context = context;
        this.listener = listener;
        this.type = type;
        this.cancelText = cancelText;
        this.submitText = submitText;
        this.title = title;
        this.date = date;
    }

    public void show() {
        Calendar initial = date != null ? (Calendar) date.clone() : Calendar.getInstance();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        DatePicker datePicker = new DatePicker(context);
        datePicker.updateDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setHour(initial.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(initial.get(Calendar.MINUTE));
        content.addView(datePicker);
        // Year, month and day switches are ignored: this date picker always shows, whereas the
        // library shows only the wheels set true.
        if (type.length > 4 && (type[3] || type[4])) {
            content.addView(timePicker);
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(submitText, (d, which) -> {
                    Calendar picked = Calendar.getInstance();
                    picked.clear();
                    picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            type[3] ? timePicker.getHour() : 0, type[4] ? timePicker.getMinute() : 0, 0);
                    listener.onTimeSelect(picked.getTime(), content);
                })
                .create();
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
