/*
 * Body of the registration POST; Gson writes its two fields under the keys device_id and
 * registration_id, which the tests check.
 */
package com.gardarix.municipality.base.pojos;

import com.google.gson.annotations.SerializedName;

public class GCMRegisterBody {
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("registration_id")
    private String registrationId;

    public GCMRegisterBody(String deviceId, String registrationId) {
        this.deviceId = deviceId;
        this.registrationId = registrationId;
    }
}
