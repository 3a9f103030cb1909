/*
 * Shows a modal dialog with a text message that back presses and outside touches cannot dismiss;
 * its layout is inflated in onCreate, which runs on the first show.
 */
package com.gardario.android.anywhere.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardario.android.anywhere.R;

public class WaitingDialog extends AlertDialog {

	private Context context;
	private TextView messageView;
	public WaitingDialog(Context context) {
		super(context);
		this.context = context;
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
	}

	private void initContentView (){
		View bg = LayoutInflater.from(context).inflate(R.layout.waiting_progressbar, null);
		messageView = bg.findViewById(R.id.prompt);
		this.setContentView(bg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContentView();
	}
	
	public void showWaiting(){
		showMessage(context.getString(R.string.msg_waiting));
	}
	
	public void showMessage(final String message){
		((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the dialog is already showing, the new message is dropped.
                if (!isShowing()) {
    				show();
    				messageView.setText(message);
    			}
            }
        });
		
	}
	
	public void  dismissDialog () {
		if(isShowing()){
			dismiss();
		}
	}
}
