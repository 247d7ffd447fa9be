/*
 * A plain dialog with a status text and a try-again button, switched between two states. setTry
 * shows the loading text and hides the button, while setFaild shows the failure text and reveals
 * it. Pressing the button calls tryAgain on the listener.
 */
package com.project.xenotictracker.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.project.xenotictracker.R;
import com.rey.material.widget.Button;

/**
 * Shows that the screen's lists are loading, and after a failure offers to try again.
 */
public class DialogLoder extends Dialog {

    private final TextView txt_loder;
    private final Button btn_try;
    private onLoderListener listener;

    public DialogLoder(Context context) {
        super(context);
        setContentView(R.layout.dialog_loder);
        txt_loder = findViewById(R.id.txt_loder);
        btn_try = findViewById(R.id.btn_try);
        // The listener is read at click time, so it may be set after construction.
        btn_try.setOnClickListener(view -> listener.tryAgain());
    }

    public void setOnLoderListener(onLoderListener listener) {
        this.listener = listener;
    }

    public void setFaild() {
        txt_loder.setText(R.string.loading_failed);
        btn_try.setVisibility(View.VISIBLE);
    }

    public void setTry() {
        txt_loder.setText(R.string.loading);
        btn_try.setVisibility(View.GONE);
    }

    public interface onLoderListener {
        void tryAgain();

        void close();

        void error();
    }
}
