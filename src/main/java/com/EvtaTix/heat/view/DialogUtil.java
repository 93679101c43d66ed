/*
 * Builds a titleless Dialog around dialog_loading with the given text but does not show it.
 * Callers keep the dialog and call show and dismiss themselves, as ConfigDeviceActivity does.
 */
package com.EvtaTix.heat.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.EvtaTix.heat.R;

public class DialogUtil {

	/**
	 * A small dialog with a spinner and the message, shown while a request runs.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		((TextView) view.findViewById(R.id.dialog_loading_text)).setText(msg);
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		return dialog;
	}
}
