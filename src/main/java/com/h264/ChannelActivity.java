/*
 * Lists camera channels and opens one for viewing. A spinner shows while XmlThread clears the
 * local database, requests the channel XML from the network singleton, decodes it as GB2312 and
 * passes it to SAXRssService. When that succeeds, the thread posts to XmlHandler on the main
 * thread. The handler dismisses the spinner, reads rows of type 3 from the node table into the
 * list, and wires clicks to PlayActivity with the row's name, parent id and node id.
 */
package com.h264;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.weltato.android.mobile.video.R;
import com.telmevik.edward.phonetrafficmonitor.service.MyDataBaseAdapter;
import com.telmevik.edward.phonetrafficmonitor.service.SAXRssService;
import com.telmevik.edward.phonetrafficmonitor.socket.AlgorithmClass;
import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ChannelActivity extends Activity {
	
	private ProgressDialog dialog;
	private Context context;
	private XmlHandler handler;
	private ListView listView;
	/**
	 * Opened and closed inside XmlHandler.handleMessage, not in onCreate.
	 */
	private MyDataBaseAdapter dbAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel);
		context = this;
		dialog = new ProgressDialog(context);
		dialog.setTitle(R.string.tip);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.loading_progress));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		listView = findViewById(R.id.list);
		// The handler must exist before XmlThread starts, because the thread posts to it.
		handler = new XmlHandler(this);
		new XmlThread().start();
	}
	
	
	/**
	 * Static and holding only a weak reference, so a queued message does not keep the activity
	 * alive.
	 */
	static class XmlHandler extends Handler {
    	
    	private WeakReference<ChannelActivity> mActivity;
    	
    	public XmlHandler(ChannelActivity activity) {
			mActivity = new WeakReference<ChannelActivity>(activity);
		}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		
    		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
    		final ChannelActivity activity = mActivity.get();
    		if (!Thread.currentThread().isInterrupted()) {
				activity.dialog.dismiss();
				activity.dbAdapter = new MyDataBaseAdapter(activity.context);
				activity.dbAdapter.open();
				String sql = "select * from node where type = 3";
				Cursor cursor = activity.dbAdapter.select(sql);
				// The loop ends when moveToNext steps past the last row, where the position equals
				// the count.
				cursor.moveToFirst();
				while (cursor.getPosition() != cursor.getCount()) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Column indexes follow the node table layout: 0 id, 1 nodeID, 2 name, 3 type,
					// 4 parentID, 6 state.
					map.put("name", cursor.getString(2));
					map.put("id", cursor.getString(0));
					map.put("type", cursor.getString(3));
					map.put("state", cursor.getString(6));
					map.put("nodeID", cursor.getString(1));
					map.put("parentID", cursor.getString(4));
					map.put("icon", R.drawable.camicon_on);
					data.add(map);
					cursor.moveToNext();
				}
				cursor.close();
				activity.dbAdapter.close();
				// Only the icon and name keys are shown in each row; the other keys travel with
				// the row for the click handler.
				SimpleAdapter adapter = new SimpleAdapter(activity.context, data,
						R.layout.channel_list_item, 
					     new String[] {"icon","name"},
					     new int[] {R.id.icon, R.id.text});
				activity.listView.setAdapter(adapter);
				final ArrayList<HashMap<String, Object>> channels = data;
				activity.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// List positions match the query order, so the position indexes the same
						// map that built the row.
						HashMap<String, Object> map = channels.get(position);
						Intent intent = new Intent(activity, PlayActivity.class);
						intent.putExtra("name", (String) map.get("name"));
						// The parent id is passed as InforID and the node id as channelID, which
						// PlayActivity parses as integers.
						intent.putExtra("InforID", (String)map.get("parentID"));
						intent.putExtra("channelID", (String) map.get("nodeID"));
						activity.startActivity(intent);
					}
					
				});	
			}
    		super.handleMessage(msg);
    	}
    	
    }
	
	class XmlThread extends Thread {
		
		public void run() {
			// Rows are deleted before the fetch, so the handler's query sees only what this run's
			// parse adds.
			MyDataBaseAdapter dbAdapter = new MyDataBaseAdapter(context);
			dbAdapter.open();
			dbAdapter.deleteDB();
			dbAdapter.close();
			byte[] pBuf = new byte[1048576];
			// stays empty if QuestXml fails, so the handler still runs and shows an empty list
			byte[] pXMLBuf = new byte[0];
			// QuestXml fills up to 1 MiB and returns the length, and only that many bytes are
			// copied for decoding.
			int iXmlLength = KaerNetclass.GetInstance().QuestXml(pBuf, 1048576);
			if (iXmlLength > 0) {
				pXMLBuf = new byte[iXmlLength];
				AlgorithmClass.CopyArray(pXMLBuf,pBuf,iXmlLength);
			}
			try {
				/**解码响应流中的信息*/
				String strXml=new String(pXMLBuf,"gb2312");
				Log.d("TAG", strXml);
				
				SAXRssService saxRssService = new SAXRssService(ChannelActivity.this);
				saxRssService.readRssXml(strXml);

				// Sent only when decoding and parsing throw nothing; otherwise the spinner stays
				// up and the list is never filled.
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}	
	}
}
