/*
 * Inflates the about_info layout and fills it once, in the constructor, with the device name, the
 * peer ID, the IMEI line kept by ChatSettingView, and the app version joined to the phone model.
 * Nothing is refreshed later; getAboutView only returns the inflated root.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardario.android.anywhere.R;
import com.gardario.android.engine.TVUEngine;

import com.gardario.android.anywhere.component.ChatSettingView;

public class AboutView extends LinearLayout {
    private View aboutView;
    private TextView titleView;
    private TextView pidView;
    private TextView imeiView;
    private TextView imeiLeftView;

    private TextView versionView;

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        aboutView = inflater.inflate(R.layout.about_info, this, true);
        titleView = aboutView.findViewById(R.id.tvu_title);
        titleView.setText(ChatSettingView.getDeviceName(context));
        pidView = aboutView.findViewById(R.id.pid_info);
        imeiLeftView = aboutView.findViewById(R.id.imei_info_left);
        imeiView = aboutView.findViewById(R.id.imei_info);
        // Shows the peer ID without its first two characters, e.g. AB1234 becomes 1234.
        pidView.setText(TVUEngine.getInstance().native_get_peerID().substring(2));
        String imeiInfo = ChatSettingView.imeiInfo;
        if (!TextUtils.isEmpty(imeiInfo)) {
            // Splits at the first colon and keeps the colon in the label: "IMEI: 123" gives the
            // label "IMEI:" and the value "123". With no colon or an empty string, both views keep
            // their layout text.
            int index = imeiInfo.indexOf(":");
            if (index != -1) {
                imeiLeftView.setText(imeiInfo.substring(0, index + 1).trim());
                imeiView.setText(imeiInfo.substring(index + 1).trim());
            }
        }

        versionView = aboutView.findViewById(R.id.version);
        // Stays empty if the package lookup fails, so the view then reads " : " followed by
        // Build.MODEL.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionView.setText(versionName + " : " + Build.MODEL);
    }

    public View getAboutView() {
        return aboutView;
    }
}
