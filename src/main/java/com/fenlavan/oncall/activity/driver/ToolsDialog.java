/*
 * A list dialog with one placeholder entry and a return button. init binds the entry's "name" key
 * to the item text view and then wires the return button to finish. Item clicks do only what
 * ListActivity does by default.
 */
package com.fenlavan.oncall.activity.driver;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fenlavan.oncall.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolsDialog extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.driver_toolsdialog);
		init();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	protected void init() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("name", "暂无，敬请期待");
		list.add(map1);
		
		// The single "name" value is shown in toolsdialog_item_tv1 of each row.
		SimpleAdapter listAdapter = new SimpleAdapter(this, list,
				R.layout.driver_toolsdialog_item, new String[] { "name" },
				new int[] { R.id.toolsdialog_item_tv1 });
		setListAdapter(listAdapter);
		// This runs after setContentView in onCreate, so btn_return already exists.
		initListener();
	}

	protected void initListener() {
		Button bt = (Button) findViewById(R.id.btn_return);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the dialog is all the return button does.
				ToolsDialog.this.finish();
			}
			
		});
	}
}
