/*
 * Shows one camera channel with optional audio listen and talk-back. onCreate reads the name,
 * InforID and channelID extras, puts a VView in the layout, shows a progress dialog and starts the
 * view's playback. It then starts two background requests, for the video stream and for weather.
 * Both report to RequestHandler: a failed video request tears down and offers to close, and
 * weather data fills the two text views. The menu toggles AudioPlay and TalkPlay threads. The back
 * key, or onClick, disconnects the video and stops every running thread before finishing.
 */
package com.h264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltato.android.mobile.video.R;
import com.telmevik.edward.phonetrafficmonitor.entity.Weather;
import com.telmevik.edward.phonetrafficmonitor.http.HttpUtils;
import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;

import java.lang.ref.WeakReference;

@SuppressLint("HandlerLeak")
public class PlayActivity extends Activity implements GestureDetector.OnGestureListener {
	public static final int UP_ID = 0;

	public static final int DOWN_ID = 1;

	public static final int LEFT_ID = 2;

	public static final int RIGHT_ID = 3;

	public static final int ZOOMB_ID = 4;

	public static final int ZOOMS_ID = 5;

	/**
	 * LISTEN_ID and TALK_ID double as the menu item ids checked in onOptionsItemSelected.
	 */
	public static final int LISTEN_ID = 6;

	public static final int TALK_ID = 7;
	
	/**
	 * REQUEST_VEDIO and REQUEST_WEATHER are the msg.what codes RequestHandler switches on.
	 */
	public static final int REQUEST_VEDIO = 0;
	public static final int REQUEST_WEATHER = 1;

	VView vv;
	String InforID;
	/**
	 * Low 8 bits of channelID. Example: "258" gives 2, and "200" gives -56 as a signed byte.
	 */
	byte channel = -1;
	boolean isChild = false;
	boolean isListen = false;
	boolean isTalk = false;
	AudioPlay pAudioPlay = null;
	TalkPlay pTalkPlay = null;
	private ProgressDialog progressDialog = null;

	String name, channelID;
	private LinearLayout vedioLayout;
	private TextView titleView;
	private TextView temperatureView;
	private TextView weatherView;
	private RequestHandler rvHandler;
	

	/**
	 * Given to VView; message 1 dismisses the progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					progressDialog.dismiss();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		InforID = intent.getStringExtra("InforID");
		channelID = intent.getStringExtra("channelID");

		// Throws NumberFormatException if the extra is absent or not numeric; the same applies to
		// InforID below.
		channel = (byte) (Integer.parseInt(channelID) & 0xff);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		vv = new VView(PlayActivity.this, handler, Integer.parseInt(InforID),
				channel);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// LayoutParams margins are in pixels.
		lp.leftMargin = 8;
		lp.rightMargin = 8;
		setContentView(R.layout.activity_play_video);
		vedioLayout = findViewById(R.id.vedio_layout);
		titleView = findViewById(R.id.title);
		temperatureView = findViewById(R.id.temperature);
		weatherView = findViewById(R.id.weather);
		titleView.setText(name);
		vedioLayout.addView(vv, lp);
		
		progressDialog = new ProgressDialog(PlayActivity.this);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在请求视频,请稍候...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();

		vv.PlayVideo();
		
		// Both the handler and isChild must be set before requestVideo, since its thread reads
		// them.
		rvHandler = new RequestHandler(this);
		SharedPreferences preferences = getSharedPreferences("ytSpeed", MODE_PRIVATE);
		isChild = preferences.getBoolean("childChannel", false);

		requestVideo();
		requestWeather();
	}

	/**
	 * 请求视频流
	 */
	public void requestVideo() {
		new Thread(){
			public void run() {
				
				// InforID, channel and the child-channel preference pick the stream. The three
				// trailing byte arguments are fixed.
				boolean isSuccess = KaerNetclass.GetInstance().QuestVideo(
						Integer.parseInt(InforID), channel, isChild,
						(byte) 0, (byte) 1, (byte) 1);
				// The boolean result travels boxed in msg.obj.
				Message msg = rvHandler.obtainMessage(REQUEST_VEDIO);
				msg.obj = isSuccess;
				rvHandler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * 联网请求当前天气数据
	 */
	public void requestWeather() {
		new Thread(){
			public void run() {
				byte[] data = HttpUtils.getDataFromNet("http://www.weather.com.cn/data/cityinfo/101221301.html");
				Message msg = rvHandler.obtainMessage(REQUEST_WEATHER);
				// The raw response bytes are posted; RequestHandler skips a null.
				msg.obj = data;
				rvHandler.sendMessage(msg);
			};
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 limits teardown to the first press of a held key. Teardown runs before
		// super, which also handles back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			KaerNetclass.GetInstance().DisconnectVedio();
			vv.KillThread();
			// The flags are checked so that only threads started from the menu are stopped.
			if (isListen) {
				pAudioPlay.KillThread();
			}
			if (isTalk) {
				pTalkPlay.KillThread();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, LISTEN_ID, 0, "监听");
		menu.add(0, TALK_ID, 0, "对讲");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Each toggle either stops the running thread or builds a new one, since a Thread can be
		// started only once.
		case LISTEN_ID:
			if (isListen) {
				pAudioPlay.KillThread();
			} else {
				pAudioPlay = new AudioPlay();
				pAudioPlay.start();
			}
			isListen = !isListen;
			return true;
		case TALK_ID:
			if (isTalk) {
				pTalkPlay.KillThread();
			} else {
				pTalkPlay = new TalkPlay(Integer.parseInt(InforID), channel);
				pTalkPlay.start();
			}
			isTalk = !isTalk;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return true;
	}

	/**
	 * Synthesises a back key press so the button uses the same teardown as the key.
	 */
	public void onClick(View v) {
		onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
	
	class Bt1DialogListener implements DialogInterface.OnClickListener {
	
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
	
	/**
	 * Weak reference, so replies from the request threads do not keep a finished activity alive.
	 */
	static class RequestHandler extends Handler {
		
		private WeakReference<PlayActivity> mActivity;
		
		RequestHandler(PlayActivity activity) {
			mActivity = new WeakReference<PlayActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			final PlayActivity activity = mActivity.get();
			switch (msg.what) {
			case REQUEST_VEDIO:
				boolean isSuccess = (Boolean) msg.obj;
				// On success nothing happens here; the progress dialog waits for VView's message.
				if(!isSuccess) {
					KaerNetclass.GetInstance().DisconnectVedio();
					activity.vv.KillThread();
					activity.progressDialog.dismiss();
					new AlertDialog.Builder(activity).setMessage("请求视频失败！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sets RESULT_OK and finishes once the user confirms the failure
							// alert.
							activity.setResult(Activity.RESULT_OK);
							activity.finish();
						}
					}).show();
				}
				break;

			case REQUEST_WEATHER:
				Gson gson = new Gson();
				if (msg.obj != null) {
					try {
						// Decodes the bytes with the platform default charset and maps the JSON
						// onto Weather. A parse failure is logged and leaves the views unchanged.
						Weather weather = gson.fromJson(new String((byte[])msg.obj), Weather.class);
						if (weather != null && weather.weatherinfo != null) {
								// Shown as temp2, then temp1, joined by " ~ ".
								activity.temperatureView.setText(weather.weatherinfo.temp2 + " ~ " + weather.weatherinfo.temp1);
								activity.weatherView.setText(weather.weatherinfo.weather);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
		
	}
}
