/*
 * Shows the voice_areas string array as a single-choice list and saves the text of the tapped row
 * through FileManager. onResume reads that text back and checks the row whose string equals it, so
 * the mark survives leaving and reopening the screen.
 */
package com.EvtaTix.heat.Voice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.EvtaTix.heat.R;
import com.EvtaTix.heat.data.FileManager;

import java.io.IOException;

/**
 * Chooses the area of the voice service. The chosen area is kept under "voice_area" and is
 * marked again each time the screen shows.
 */
public class SelectAreaActivity extends Activity {
	private RelativeLayout mFinish;
	private ListView listView;
	private String[] areas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_area);
		mFinish = (RelativeLayout) findViewById(R.id.finish);
		listView = (ListView) findViewById(R.id.area_list_view);
		// The adapter and the item listener both use areas, and the listener stores
		// areas[position].
		areas = getResources().getStringArray(R.array.voice_areas);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, areas));
		mFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list marks the tapped row itself; only the choice is kept.
				FileManager.writeObjectToFile("voice_area", areas[position]);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		String area = null;
		try {
			// A missing file throws here and leaves area null; no row then matches, so nothing is
			// checked.
			area = (String) FileManager.readObjectFromFile("voice_area");
		} catch (IOException e) {
			// Nothing chosen yet.
		}
		for (int i = 0; i < areas.length; i++) {
			// Rows are matched by the stored text, not by index, so an old choice whose string has
			// left the array matches no row.
			if (areas[i].equals(area))
				listView.setItemChecked(i, true);
		}
	}
}
