/*
 * One device of the signed-in user, filled by Gson from the "devices" JSON in settings; getAll
 * rebuilds the whole list on each call.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.helper.PreferenceHandler;

import java.util.List;

public class DeviceInformation {

    private Integer pkId;
    private String deviceName;
    private String deviceImei;
    /**
     * Boxed, so a row without expire leaves it null rather than false.
     */
    private Boolean expire;

    /**
     * The signed-in user's devices, as sign-in stored them.
     */
    public static List<DeviceInformation> getAll(Context context) {
        // The anonymous TypeToken subclass keeps the List element type, which plain generics
        // erase.
        return new Gson().fromJson(PreferenceHandler.getDevices(context), new TypeToken<List<DeviceInformation>>() {
        }.getType());
    }

    public Integer getPkId() {
        return pkId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceImei() {
        return deviceImei;
    }

    public Boolean getExpire() {
        return expire;
    }
}
