/*
 * Shows the stored scan history as a list and returns the chosen entry's row id to the caller.
 */
package com.renvenix.x431pro.scanner.vin.history;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved VINs, newest first; picking one returns its row id as ITEM_NUMBER.
 */
public final class HistoryActivity extends ListActivity {

	/**
	 * Kept in the same order as the adapter's strings, so a clicked position indexes the matching
	 * item.
	 */
	private List<HistoryItem> items;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The list comes back newest first because of the query's ordering.
		items = new HistoryManager(this).buildHistoryItems();
		List<String> displays = new ArrayList<String>();
		for (HistoryItem item : items) {
			displays.add(item.getDisplay());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displays));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("ITEM_NUMBER", items.get(position).getId());
		// Leaving with Back sets no result, so the caller receives the default cancelled code.
		setResult(RESULT_OK, intent);
		finish();
	}
}
