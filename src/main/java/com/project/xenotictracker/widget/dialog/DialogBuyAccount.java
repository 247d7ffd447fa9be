/*
 * A purchase dialog that takes all its data in the constructor. onCreateDialog formats it into one
 * message. The pay button posts priceId, deviceId and bankId through ServiceHelper. A 200 answer
 * is read as a URL and opened with a view intent; any other outcome ends in a purchase-failed
 * toast.
 */
package com.project.xenotictracker.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.project.xenotictracker.R;
import com.project.xenotictracker.webservice.ServiceHelper;
import com.project.xenotictracker.widget.Toaster;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows what is bought and, on pay, sends the purchase and opens the bank's payment page.
 */
public class DialogBuyAccount extends DialogFragment {

    /**
     * Kept for the callbacks, which run after the button press has closed the dialog.
     */
    private final Context context;
    private final int priceId, bankId, tax;
    private final Integer deviceId, payPrice;
    private final String bankName, deviceName, timeName, imei;

    /**
     * Package-private: DialogHelper is the way other packages create it.
     */
    DialogBuyAccount(Context context, int priceId, Integer deviceId, int bankId, String bankName, String deviceName, String timeName, int tax, Integer payPrice, String imei) {
        this.context = context;
        this.priceId = priceId;
        this.deviceId = deviceId;
        this.bankId = bankId;
        this.bankName = bankName;
        this.deviceName = deviceName;
        this.timeName = timeName;
        this.tax = tax;
        this.payPrice = payPrice;
        this.imei = imei;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(getString(R.string.buy_account_info, deviceName, imei, timeName, bankName, tax, payPrice))
                .setPositiveButton(R.string.pay, (dialog, which) -> pay())
                .create();
    }

    private void pay() {
        ServiceHelper.getInstance().buyAccount(priceId, deviceId, bankId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Only exactly 200 counts; any other status, other 2xx codes included, gets the
                // failure toast.
                if (response.code() == 200) {
                    // With the scalars converter the body is the page address as plain text.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.body()));
                    // Needed because the stored context need not be an Activity, and starting an
                    // activity from a non-Activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    Toaster.toast(context, context.getString(R.string.purchase_failed));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Reached when no HTTP answer arrives, such as on a dropped connection.
                Toaster.toast(context, context.getString(R.string.purchase_failed));
            }
        });
    }
}
