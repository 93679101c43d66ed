/*
 * Inflates sheet_action into a Dialog docked at the bottom at full width, and fills its
 * sheet_content container with sheet_item rows as items are added. builder creates the dialog and
 * the title and content views. setTitle, setCancelable, setCanceledOnTouchOutside, addSheetItem
 * and show all dereference those, so they fail if called before it. Each setter returns this for
 * chaining.
 */
package com.EvtaTix.heat.view.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvtaTix.heat.R;

/**
 * A sheet of choices at the bottom of the screen: a title, one row per item (icon and text) and a
 * cancel row. Call builder() first, then setTitle/addSheetItem, then show(). A tap on an item
 * closes the sheet and calls its listener with the item's number, counted from 1.
 */
public class ActionSheetDialog {
	private Context context;
	private Dialog dialog;
	private TextView txt_title;
	private LinearLayout ll_content;

	/**
	 * Only one colour is defined; color is an ARGB int passed straight to setTextColor.
	 */
	public enum SheetItemColor {
		Blue(0xFF037BFF);

		final int color;

		SheetItemColor(int color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.sheet_action, null);
		txt_title = (TextView) view.findViewById(R.id.sheet_title);
		ll_content = (LinearLayout) view.findViewById(R.id.sheet_content);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// Applied to the dialog's own window after setContentView, so the sheet spans the screen
		// width and is only as tall as its rows.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.findViewById(R.id.sheet_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		txt_title.setText(title);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, int iconResId, final OnSheetItemClickListener listener) {
		// The child count before adding, plus one. With two rows already present the next one gets
		// 3, and it keeps that number for as long as the sheet exists.
		final int which = ll_content.getChildCount() + 1;
		View item = LayoutInflater.from(context).inflate(R.layout.sheet_item, ll_content, false);
		((ImageView) item.findViewById(R.id.sheet_item_icon)).setImageResource(iconResId);
		TextView txt = (TextView) item.findViewById(R.id.sheet_item_text);
		txt.setText(text);
		txt.setTextColor(color.color);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed first, so the listener can open another dialog or screen without this
				// one still showing.
				dialog.dismiss();
				listener.onClick(which);
			}
		});
		ll_content.addView(item);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
