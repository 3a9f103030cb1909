package com.gardario.android.anywhere.component;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardario.android.anywhere.R;
import com.gardario.android.engine.TVUEngine;

import java.util.Calendar;

public class AboutView extends LinearLayout {
	private View aboutView;
	private TextView pidInfo;
	private TextView imeiInfo;
	private TextView versionInfo;
	private TextView networkInfo;

	public AboutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		aboutView = layoutInflater.inflate(R.layout.about_info,this,true);
		pidInfo = aboutView.findViewById(R.id.pid_info);
		imeiInfo = aboutView.findViewById(R.id.imei_info);
		pidInfo.setText("PID: "+TVUEngine.getInstance().native_get_peerID());
		imeiInfo.setText(ChatSettingView.imeiInfo);
		versionInfo = aboutView.findViewById(R.id.version);
		// Stays "" if the package lookup fails, so the text then reads "Version:  : " followed by
		// the model.
		String versionName = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String buildVersion = versionName.substring(versionName.lastIndexOf(".") + 1);
		versionInfo.setText("Version: "+ versionName +" : "+Build.MODEL);
		// Found through this view rather than aboutView; both work because the layout was attached
		// to this.
		networkInfo=findViewById(R.id.tvu_network);
		// The year comes from the device clock at construction time.
		networkInfo.setText(String.format("Copyright©%d Acme",Calendar.getInstance().get(Calendar.YEAR)));
	}

	public View getAboutView() {
		return aboutView;
	}
}
