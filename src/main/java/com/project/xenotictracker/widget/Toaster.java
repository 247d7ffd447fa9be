/*
 * Shows text as a long toast in the given context.
 */
package com.project.xenotictracker.widget;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
