/*
 * Starts the app as a user who granted location would, and prints what it shows for a person to
 * read rather than to check. The splash activity is polled until it starts the next activity.
 * MainActivity is then built from that intent and given two more seconds. Its window's views are
 * dumped: print walks the tree and expands each AdapterView through its adapter, and texts
 * flattens one row into a single line.
 */
package com.EvtaTix.heat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: `mvn -B test -Dtest=StartApp`. As a user who agreed to
 * location, it opens the splash screen, lets its timer run into MainActivity and prints what that
 * screen shows, one line per visible text and per list row.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		print(loading);
		Intent next = null;
		// Runs up to 150 rounds of 100 ms, 15 s in all. The sleeps let worker threads run, and
		// idle runs what they posted.
		for (int i = 0; i < 150 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(loading).getNextStartedActivity();
		}
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(main);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		// Tested before ViewGroup because an AdapterView is a ViewGroup. Its children are ignored
		// in favour of one view built per adapter item.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(adapter.getView(i, null, (ViewGroup) view), row);
				System.out.println("row " + (i + 1) + ":" + row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
	}

	private static void texts(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// A row that shows a name and a MAC prints as "row 1: | name | mac".
			row.append(" | ").append(((TextView) view).getText());
		}
	}
}
