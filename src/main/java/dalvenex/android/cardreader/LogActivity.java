/*
 * Lists the app's private files whose names match the service's log or data prefix and suffix, and
 * shares a tapped file's text. onResume rebuilds the list on each return, sorted in descending
 * name order. A tap reads that file line by line and hands its content to a plain-text share
 * intent. Any failure while reading or sharing is shown as a short toast.
 */
package dalvenex.android.cardreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		
		ListView lstLogList = (ListView)findViewById(R.id.lstLogList);
		lstLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
		    	ListView lstLogList = (ListView)findViewById(R.id.lstLogList);
		    	
				try {
			    	@SuppressWarnings("unchecked")
					ArrayAdapter<String> logListAdapter = (ArrayAdapter<String>) lstLogList.getAdapter();
					// The row text is the file name itself, which openFileInput resolves inside
					// the app's private files directory.
					String fileName = logListAdapter.getItem(aPosition);
				    StringBuilder builder = new StringBuilder();
				    FileInputStream in = openFileInput(fileName);
				    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				    String line;
				    while ((line = reader.readLine()) != null) {
				        // Lines are rejoined with "\n", so original line endings are normalised
				        // and the text always ends with a newline.
				        builder.append(line + "\n");
				    }
				    reader.close();
				    
				    // ACTION_SEND with text/plain lets the user pick any app that accepts shared
				    // text.
				    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				    intent.setType("text/plain");
				    intent.putExtra(android.content.Intent.EXTRA_TEXT, builder.toString());
				    startActivity(intent);
				}
				catch(Exception e) {
					e.printStackTrace();
			      	Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		List<String> logFileList = new ArrayList<String>();
		try {
			File logDir = new File(this.getFilesDir().getPath());
			File[] files = logDir.listFiles();
			
			// If listFiles returns null, the loop throws and the catch below leaves the list
			// empty.
			for(File file : files){
				String fileName = file.getName();
				
				if (fileName.startsWith(BluetoothService.LOG_FILE_PRIFIX) && fileName.endsWith(BluetoothService.LOG_FILE_SUFFIX)) {
					logFileList.add(fileName);
				}
				// A name matching both the log and the data patterns would be added twice.
				if (fileName.startsWith(BluetoothService.DATA_FILE_PRIFIX) && fileName.endsWith(BluetoothService.DATA_FILE_SUFFIX)) {
					logFileList.add(fileName);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		// Sorting ascending and then reversing gives descending string order of file names.
		Collections.sort(logFileList);
		Collections.reverse(logFileList);
		
		ListView lstLogList = (ListView)findViewById(R.id.lstLogList);

		ArrayAdapter<String> logListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (String fileName : logFileList) {
			logListAdapter.add(fileName);
		}
		lstLogList.setAdapter(logListAdapter);
	}
}
