/*
 * Lets the user buy or emergency-renew a subscription for one of the devices returned by
 * DeviceInformation.getAll. When the view is created, it fills a device spinner, disables all five
 * controls, shows a loader and sends two Retrofit requests at the same time, one for renewal
 * prices and one for banks. Each successful response fills its own spinner and sets its loaded
 * flag, and the loader closes once both flags are true; a failed request switches the loader to a
 * retry state. Spinner selections store ids in fields that the send button passes to the buy
 * dialog. The renew button uses the selected device's id and expiry flag for an emergency renewal
 * call.
 */
package com.project.xenotictracker.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.MainActivity;
import com.project.xenotictracker.R;
import com.project.xenotictracker.event.SendDate;
import com.project.xenotictracker.helper.PreferenceHandler;
import com.project.xenotictracker.model.BankListModel;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.RenewPrice;
import com.project.xenotictracker.webservice.ServiceHelper;
import com.project.xenotictracker.widget.Toaster;
import com.project.xenotictracker.widget.dialog.DialogHelper;
import com.rey.material.widget.Button;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentBuyAccount extends Fragment {

    Button send;
    Spinner sp_bank, sp_namePrice, spinnerDevice;
    /**
     * Replaced in onCreateView by the device list; index i here matches index i + 1 in typeDevice
     * and isExpireArrya.
     */
    private List<DeviceInformation> devicesInfo;
    Button btn_renew;
    /**
     * Id of the selected price row. It starts at 0 and only the price spinner changes it; the send
     * button treats a negative value as no choice made.
     */
    private int priceId;
    /**
     * Expiry flag of the selected device, copied from isExpireArrya on every device selection. The
     * prompt row at index 0 sets it to null, but the renew button never reads it then, because
     * deviceId is null at that point.
     */
    private Boolean isExpire;
    private String timeName, bankName, deviceName, deviceIMei;
    private int bankId;
    /**
     * Parallel arrays: index i of bankList and idBankList describes one bank, and index i of
     * nameList, nameListCopy, timeList, priceList and priceIdList describes one price row.
     * typeDevice is shifted by one because its index 0 is the prompt.
     */
    private String[] bankList, nameList, timeList, nameListCopy, typeDevice;
    private Integer[] priceIdList;
    private Integer[] idBankList;
    private Integer[] priceList;
    private DialogFragment loadingDialog;
    private Integer deviceId;
    /**
     * Same one-slot shift as typeDevice, so slot 0 is left null.
     */
    private Boolean [] isExpireArrya;
    /**
     * Keyed by display name, as is hashmapDeviceCode (name to IMEI). Two devices with the same
     * name collapse to whichever was put last.
     */
    private HashMap<String, Integer> hashmapDevice = new HashMap<>();
    private HashMap<String, String> hashmapDeviceCode = new HashMap<>();

    /**
     * payPrice and tax are copied from the selected price row and only forwarded to the buy
     * dialog.
     */
    private Integer payPrice;
    private int tax;

    /**
     * Both load flags start false, so neither network callback can close the loader before its own
     * list has arrived.
     */
    public FragmentBuyAccount() {
        isExpire=false;
        devicesInfo = new ArrayList<>();

        isLoadBankList=false;
        isLoadPriceList=false;
    }

    private DialogLoder dialogLoder;
    /**
     * Each flag is set true only after its list has been parsed and shown. The loader is dismissed
     * by whichever callback finds the other flag already true.
     */
    private Boolean isLoadPriceList,isLoadBankList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_acc, container, false);

        // Records the active fragment in preferences under ControlFragment's class name;
        // onDestroyView resets the value to "first".
        PreferenceHandler.setActiveFragmentNow(getActivity(), ControlFragment.class.getName());
        sp_bank = view.findViewById(R.id.sp_bank_list);
        spinnerDevice = view.findViewById(R.id.spinnerDevice);
        sp_namePrice = view.findViewById(R.id.sp_namePrice);
        send = view.findViewById(R.id.send);
        btn_renew = view.findViewById(R.id.btn_renew);

        // EventBus throws if one subscriber registers twice, and onCreateView can run again on the
        // same instance, so registration is guarded here; onDetach does the unregistering.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // The controls stay disabled until getBankList receives an HTTP response.
        sp_bank.setEnabled(false);
        spinnerDevice.setEnabled(false);
        send.setEnabled(false);
        btn_renew.setEnabled(false);
        sp_namePrice.setEnabled(false);


        devicesInfo = DeviceInformation.getAll(getActivity());
        // One extra slot so that index 0 can hold the "select the device" prompt. With three
        // devices, typeDevice has four entries and device i appears at position i + 1.
        typeDevice = new String[devicesInfo.size() + 1];
        isExpireArrya = new Boolean[devicesInfo.size() + 1];
        typeDevice[0] = getActivity().getResources().getString(R.string.select_the_device);
        for (int i = 0; i < devicesInfo.size(); i++) {
            isExpireArrya[i + 1] = devicesInfo.get(i).getExpire();
            typeDevice[i + 1] = devicesInfo.get(i).getDeviceName();
            // Spinner positions are turned back into a device by looking up the shown name in
            // these maps.
            hashmapDevice.put(devicesInfo.get(i).getDeviceName(), devicesInfo.get(i).getPkId());
            hashmapDeviceCode.put(devicesInfo.get(i).getDeviceName(), devicesInfo.get(i).getDeviceImei());

        }
        // Both the closed view and the drop-down rows switch to right-to-left text when the saved
        // language is "fa" or "ar". The language is read again on every row bind.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.row_spn,
                typeDevice) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (PreferenceHandler.getDefaultLanguage(getActivity()).equals("fa") || PreferenceHandler.getDefaultLanguage(getActivity()).equals("ar")) {
                    view.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    view.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (PreferenceHandler.getDefaultLanguage(getActivity()).equals("fa") || PreferenceHandler.getDefaultLanguage(getActivity()).equals("ar")) {
                    view.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    view.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }
        };

        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerDevice.setAdapter(adapter);

        spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes typeDevice and isExpireArrya directly, because both share the
                // prompt offset.
                String text = typeDevice[position];
                isExpire=isExpireArrya[position];

                // Position 0 is the prompt, so it, or a name missing from the map, clears
                // deviceId. Both buttons then refuse to act.
                if (hashmapDevice.get(text) != null && position>0) {
                    deviceId = hashmapDevice.get(text);
                    deviceIMei = hashmapDeviceCode.get(text);
                    deviceName = text;
                }else {
                    deviceId=null;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Checks run in order: device first, then price. Only after both pass are the bank and
        // price labels resolved.
        send.setOnClickListener(view1 -> {
            if (deviceId==null){
                Toaster.toast(getActivity(),getActivity().getResources().getString(R.string.please_specify_the_device));
                return;
            }

            // priceId stays at its initial 0 until the price spinner reports a row, so this
            // message only shows for a negative id.
            if (priceId < 0) {
                Toaster.toast(getActivity(), getActivity().getResources().getString(R.string.pleas_complete_all_items));
            } else {

                // Resources are looked up by name, for example bankId 7 gives "b_7". getIdentifier
                // returns 0 when no such string exists, and getString(0) then throws
                // Resources.NotFoundException.
                int id = getResources().getIdentifier(String.format("b_%s", bankId), "string", getActivity().getPackageName());

                String bankName = getResources().getString(id);
                // priceId picks the "p_<id>" string the same way the price spinner labels do.
                id = getResources().getIdentifier(String.format("p_%s", priceId), "string", getActivity().getPackageName());
                String timeName = getResources().getString(id);
                // bankName and timeName here are locals built from the ids, not the fields set by
                // the spinners.
                DialogHelper.showBuyAccountDialog(getActivity().getSupportFragmentManager(), getActivity().getApplicationContext(), priceId, deviceId, bankId, bankName, deviceName, timeName, tax, payPrice, deviceIMei);

            }

        });

        btn_renew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        btn_renew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same device check as the send button, so isExpire is only unboxed once a real
                // device is selected.
                if (deviceId==null){
                    Toaster.toast(getActivity(),getActivity().getResources().getString(R.string.please_specify_the_device));
                    return;
                }

                // Only devices whose stored flag says expired may use emergency renewal; the
                // others get a message and no request is sent.
                if (!isExpire){
                    Toaster.toast(getActivity(),getActivity().getResources().getString(R.string.device_cannot_renewed_emergency));
                    return;
                }

               emergencyRenew();

            }
        });

        // The loader is shown before either request starts, so that both callbacks have a dialog
        // to dismiss or switch to the failed state.
        dialogLoder = new DialogLoder(getContext());
        dialogLoder.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialogLoder.show();

        // Both requests run at the same time and either may finish first; the flag checks in their
        // callbacks handle both orders.
        getRenewPrice();
        getBankList();


        return view;
    }


    @Override
    public void onDetach() {
        // Pairs with the guarded register in onCreateView.
        EventBus.getDefault().unregister(this);
        // The cast and call sit in a try because the host may not be a MainActivity, or may
        // already be gone; any exception is only printed.
        try {
            ((MainActivity) getActivity()).showDirectBtn();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void getRenewPrice() {
        // Needs the host to be a MainActivity, because the request is keyed by that activity's
        // user pk id.
        ServiceHelper.getInstance().getRenewPrice(((MainActivity) getActivity()).user.getPkId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                try {
                    // Only status 200 counts as success. Every other code goes to the retry state
                    // with the flag cleared.
                    if (response.code() == 200) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<RenewPrice>>() {
                        }.getType();
                        List<RenewPrice> renewPriceModelList = gson.fromJson(response.body(), type);
                        Log.e("fromJsonPrice", response.body());
                        // An empty JSON array makes get(0) throw, so the catch below handles an
                        // empty price list like a failed request.
                        Log.e("fromJsonPricegetName", renewPriceModelList.get(0).getName());
                        setView(renewPriceModelList);

                        // Dismisses only if banks already arrived. Otherwise getBankList's success
                        // path dismisses, because it sees this flag true.
                        isLoadPriceList=true;
                        if (isLoadBankList)
                            dialogLoder.dismiss();

                    } else {
                        isLoadPriceList=false;

                        // setFaild switches the loader to its failure view, and the listener set
                        // next decides what its retry does.
                        dialogLoder.setFaild();
                        dialogLoder.setOnLoderListener(new DialogLoder.onLoderListener() {
                            @Override
                            public void tryAgain() {

                                dialogLoder.setTry();
                                // A price failure retries both requests, even if banks had already
                                // loaded.
                                getRenewPrice();
                                getBankList();
                            }

                            @Override
                            public void close() {

                            }

                            @Override
                            public void error() {

                            }
                        });
                    }
                } catch (Exception e) {

                    isLoadPriceList=false;
                    e.printStackTrace();
                    dialogLoder.setFaild();
                    dialogLoder.setOnLoderListener(new DialogLoder.onLoderListener() {
                        @Override
                        public void tryAgain() {

                            dialogLoder.setTry();
                            getRenewPrice();
                            getBankList();
                        }

                        @Override
                        public void close() {

                        }

                        @Override
                        public void error() {

                        }
                    });
                }


            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Transport failures (no HTTP response) take the same retry path as a bad status
                // code.
                isLoadPriceList=false;

                dialogLoder.setFaild();
                dialogLoder.setOnLoderListener(new DialogLoder.onLoderListener() {
                    @Override
                    public void tryAgain() {

                        dialogLoder.setTry();
                        getRenewPrice();
                        getBankList();
                    }

                    @Override
                    public void close() {

                    }

                    @Override
                    public void error() {

                    }
                });
            }
        });

    }

    private void emergencyRenew() {

        // Separate from the startup loader; it is dismissed in both callbacks below.
        loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager(), R.string.loading);

        ServiceHelper.getInstance().emergencyRenew(deviceId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {


                try {
                    loadingDialog.dismiss();
                    // A 403 response is read as the once-a-year limit.
                    if (response.code()==403){


                        Toaster.toast(getActivity(),getActivity().getResources().getString(R.string.emergency_renewal_once_year));


                    }else {

                        // Every status code other than 403, error codes included, shows the
                        // success message.
                        Toaster.toast(getActivity(),getActivity().getResources().getString(R.string.emergency_extension_was_successful));



                    }
                }catch (Exception e){
                    // Catches, for example, a failure from getActivity after the fragment has
                    // detached, which would otherwise crash inside the callback.
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                loadingDialog.dismiss();
                Toaster.toast(getActivity(),getActivity().getResources().getString(R.string.emergency_renewal_failed));



            }
        });

    }

    /**
     * Loads the bank list. On success it also fetches prices if they are still missing, so one
     * successful bank call can complete the whole screen.
     */
    private void getBankList() {
        ServiceHelper.getInstance().getRenewsBank().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                try {
                    if (response.code() == 200) {
                        // Set before parsing; if parsing throws, the catch sets it back to false.
                        isLoadBankList=true;


                        Gson gson = new Gson();
                        Type type = new TypeToken<List<BankListModel>>() {
                        }.getType();
                        List<BankListModel> bankListModelList = gson.fromJson(response.body(), type);
                        initBankList(bankListModelList);

                        // If the first price response has not arrived yet, this sends a second
                        // price request alongside it. Otherwise both lists are in and the loader
                        // closes.
                        if (!isLoadPriceList)
                            getRenewPrice();

                        else
                            dialogLoder.dismiss();
                    } else {
                        isLoadBankList=false;


                        dialogLoder.setFaild();
                        dialogLoder.setOnLoderListener(new DialogLoder.onLoderListener() {
                            @Override
                            public void tryAgain() {

                                dialogLoder.setTry();
                                // A bank failure retries only banks; the success branch above then
                                // fetches prices if they are still missing.
                                getBankList();
                            }

                            @Override
                            public void close() {

                            }

                            @Override
                            public void error() {

                            }
                        });

                    }
                } catch (Exception e) {

                    isLoadBankList=false;

                    e.printStackTrace();

                    dialogLoder.setFaild();
                    dialogLoder.setOnLoderListener(new DialogLoder.onLoderListener() {
                        @Override
                        public void tryAgain() {

                            dialogLoder.setTry();
                            getBankList();

                        }

                        @Override
                        public void close() {

                        }

                        @Override
                        public void error() {

                        }
                    });
                }

                // These calls sit after the try/catch, so any HTTP response enables the controls,
                // even a non-200 status or a parse error. onFailure leaves them disabled.
                sp_bank.setEnabled(true);
                spinnerDevice.setEnabled(true);
                send.setEnabled(true);
                btn_renew.setEnabled(true);
                sp_namePrice.setEnabled(true);


            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                isLoadBankList=false;

                dialogLoder.setFaild();
                dialogLoder.setOnLoderListener(new DialogLoder.onLoderListener() {
                    @Override
                    public void tryAgain() {

                        dialogLoder.setTry();
                        getBankList();
                    }

                    @Override
                    public void close() {

                    }

                    @Override
                    public void error() {

                    }
                });
            }
        });

    }

    /**
     * Fills two arrays of the same length, display name and server id, and binds the bank spinner
     * to the names.
     */
    private void initBankList(List<BankListModel> bankListModelList) {

        bankList = new String[bankListModelList.size()];
        idBankList = new Integer[bankListModelList.size()];

        for (int i = 0; i < bankListModelList.size(); i++) {

            idBankList[i] = bankListModelList.get(i).getId();

            // Each bank label comes from a string resource named after its id, so an id with no
            // "b_<id>" string makes getString throw.
            int id = getResources().getIdentifier(String.format("b_%s", idBankList[i]), "string", getActivity().getPackageName());

            bankList[i] = getResources().getString(id);

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.row_spn,
                bankList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (PreferenceHandler.getDefaultLanguage(getActivity()).equals("fa") || PreferenceHandler.getDefaultLanguage(getActivity()).equals("ar")) {
                    view.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    view.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (PreferenceHandler.getDefaultLanguage(getActivity()).equals("fa") || PreferenceHandler.getDefaultLanguage(getActivity()).equals("ar")) {
                    view.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    view.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }
        };

        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        sp_bank.setAdapter(adapter);

        sp_bank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its initial selection, so bankId normally holds the
                // first bank's id until the user picks another.
                bankId = idBankList[position];
                bankName = bankList[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Builds the price spinner. Each row label is the "p_<id>" string with the price appended, and
     * the row's ids and amounts are kept at the same index.
     */
    private void setView(List<RenewPrice> renewPriceModelList) {

        nameList = new String[renewPriceModelList.size()];
        nameListCopy = new String[renewPriceModelList.size()];
        timeList = new String[renewPriceModelList.size()];
        priceList = new Integer[renewPriceModelList.size()];
        priceIdList = new Integer[renewPriceModelList.size()];

        for (int i = 0; i < renewPriceModelList.size(); i++) {

            priceIdList[i] = renewPriceModelList.get(i).getId();
            int id = getResources().getIdentifier(String.format("p_%s", priceIdList[i]), "string", getActivity().getPackageName());
            nameList[i] = getResources().getString(id);
            priceList[i] = renewPriceModelList.get(i).getPrice();

            // Price suffix shown with Persian digits for fa/ar locales
            if (PreferenceHandler.getDefaultLanguage(getActivity()).equals("fa") || PreferenceHandler.getDefaultLanguage(getActivity()).equals("ar")) {

                // For a row whose label is L and whose price is 50000, this gives "L (" + 50000
                // formatted with the fa locale's digits + ")". Other languages give "L (50000)".
                nameListCopy[i] = nameList[i]+" ("+String.format(new Locale("fa"), "%d", priceList[i])+")";
            }else {
                nameListCopy[i] = nameList[i]+" ("+priceList[i]+")";

            }

            // The server's time value is stored at the same index; the spinner shows nameListCopy
            // instead.
            timeList[i] = renewPriceModelList.get(i).getTime();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.row_spn,
                nameListCopy) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (PreferenceHandler.getDefaultLanguage(getActivity()).equals("fa") || PreferenceHandler.getDefaultLanguage(getActivity()).equals("ar")) {
                    view.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    view.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (PreferenceHandler.getDefaultLanguage(getActivity()).equals("fa") || PreferenceHandler.getDefaultLanguage(getActivity()).equals("ar")) {
                    view.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    view.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }
        };

        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        sp_namePrice.setAdapter(adapter);

        sp_namePrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a row stores its id in priceId, which the send button later turns into a
                // "p_<id>" label.
                priceId = priceIdList[position];
                // timeName keeps the plain label without the price suffix. tax and payPrice are
                // read from the model list at the same position, which works because the arrays
                // were filled in list order.
                timeName = nameList[position];
                tax = renewPriceModelList.get(position).getTax();
                payPrice = renewPriceModelList.get(position).getPayPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    @Override
    public void onDestroyView() {
        // Counterpart of the preference write in onCreateView.
        PreferenceHandler.setActiveFragmentNow(getActivity(), "first");
        super.onDestroyView();
    }

    @Subscribe
    public void getDate(SendDate sendDate) {

    }

}
