/*
 * Two shortcuts that build a dialog fragment and show it under a fixed tag, "buyAccount" or
 * "loading". show only commits a fragment transaction, so the fragment can be found by tag only
 * after the main thread runs it. showLoadingDialog returns the fragment so the caller can dismiss
 * it.
 */
package com.project.xenotictracker.widget.dialog;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class DialogHelper {

    public static void showBuyAccountDialog(FragmentManager fragmentManager, Context context, int priceId, Integer deviceId, int bankId, String bankName, String deviceName, String timeName, int tax, Integer payPrice, String imei) {
        new DialogBuyAccount(context, priceId, deviceId, bankId, bankName, deviceName, timeName, tax, payPrice, imei)
                .show(fragmentManager, "buyAccount");
    }

    public static DialogFragment showLoadingDialog(FragmentManager fragmentManager, int messageRes) {
        DialogFragment dialog = new DialogLoading(messageRes);
        dialog.show(fragmentManager, "loading");
        return dialog;
    }
}
