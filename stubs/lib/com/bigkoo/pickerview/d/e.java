// Stand-in for Android-PickerView's (com.contrarywind:Android-PickerView, not served here)
// OnTimeSelectListener, under the obfuscated name the app calls: a(date, view) = onTimeSelect.
package com.bigkoo.pickerview.d;

import android.view.View;
import java.util.Date;

public interface e {
    void a(Date date, View v);
}
