/*
 * Adapts a string array for a spinner, using the platform's simple layouts for the closed spinner
 * and for each drop-down row.
 */
package com.selmetec;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Plain text rows for the settings spinners.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
