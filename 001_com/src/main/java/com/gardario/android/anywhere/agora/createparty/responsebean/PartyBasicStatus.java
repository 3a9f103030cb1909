/*
 * Gson-mapped pair of int flags, hasCopy and loginButton, which have no accessors, so only
 * reflection reads them.
 */
package com.gardario.android.anywhere.agora.createparty.responsebean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PartyBasicStatus {

    @SerializedName("hasCopy")
    @Expose
    private int hasCopy;

    @SerializedName("loginButton")
    @Expose
    private int loginButton;

}
