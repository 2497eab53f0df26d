package com.garverio.radius.view;

import android.view.View;

/**
 * Told when a checkable radius view changes its checked state.
 */
public interface OnCheckedChangeListener {
    /**
     * isChecked is the new state of view.
     */
    void onCheckedChanged(View view, boolean isChecked);
}
