/*
 * Shows the strings passed under "nameArray" as a list and closes with result code 131, returning
 * the chosen position under "index". A tap on an item and a message to the handler (using
 * msg.arg1) both end the dialog the same way.
 */
package com.fenlavan.oncall.activity.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenlavan.oncall.activity.CActivity;
import com.fenlavan.oncall.activity.R;

public class WordListDialog extends CActivity {
	String[] nameArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.wordlist);
		this.init();
	}
	@Override
	protected void initPara() {
		// ArrayAdapter turns this array into a list, so it must be non-null by the time initButton
		// builds the adapter.
		nameArray = (String[])this.getBundlePara("nameArray");
	}
	@Override
	protected void initListener() {
		
	}
	@Override
	protected void initButton() {
		ListView listView = (ListView) WordListDialog.this.findViewById(R.id.wordlist_list_destinationName);
		ListAdapter adapter= new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1,
				nameArray); 
		listView.setAdapter(adapter); 
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The launching intent is reused to carry the result back to the caller.
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				//将选中的序号返回
				bundle.putInt("index", position);
				intent.putExtras(bundle);
				WordListDialog.this.setResult(131, intent);
				WordListDialog.this.finish();
			}
			
		});
	}
	@Override
	protected void initHandler() {
		this.handler = new Handler() {
			 public void handleMessage(Message msg) {
				 Intent intent = new Intent();
	        	  
	        	Bundle bundle = new Bundle();                    
	        	//将序号返回
	        	bundle.putInt("index", msg.arg1);                             
	        	intent.putExtras(bundle); 
	        	WordListDialog.this.setResult(131, intent);
				 WordListDialog.this.finish();
			    }
		 };
	}

}
