/*
 * Logs in to the video server and moves on to the channel list. login() shows the loading view,
 * initialises the network singleton, and reads the server address from preferences, falling back
 * to IP. It then runs UserLogin on port 22616 in a background thread. The result code comes back
 * as msg.what to LoginHandler after 2 seconds. Code 13 opens ChannelActivity and finishes. Every
 * other code shows the retry button and a toast, then calls Uninit, so the next retry starts again
 * from Init.
 */
package com.h264;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.weltato.android.mobile.video.R;
import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;

import java.lang.ref.WeakReference;

public class LoginActivity extends Activity {
	private static final String IP = "203.0.113.10";
	private static final String USERNAME = "sample_user";
	private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
	private Context context;
	private LoginHandler handler;
	private View loadingView;
	private ImageView retry;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        loadingView = findViewById(R.id.loading_view);
        retry = findViewById(R.id.retry);
        handler = new LoginHandler(this);
        login();
    }
    
    private void login(){
    	loadingView.setVisibility(View.VISIBLE);
    	retry.setVisibility(View.INVISIBLE);
    	// Paired with the Uninit calls in LoginHandler: each failed attempt tears the singleton
    	// down before a retry calls Init again.
    	KaerNetclass.GetInstance().Init();
    	// The server's address is a setting; the fixed IP is its default.
    	final String ip = getSharedPreferences("ytSpeed", MODE_PRIVATE).getString("serverIP", IP);
    	new Thread(){
    		public void run() {
    			int loginRet = KaerNetclass.GetInstance().UserLogin(ip, 22616, USERNAME, PASSWORD);
    			Message msg = handler.obtainMessage(loginRet);
    			// The 2-second delay keeps the loading view on screen even when the server answers
    			// at once.
    			handler.sendMessageDelayed(msg, 2000);
    		}
    	}.start();
    }
    
    /**
     * Retry button handler, which repeats the whole sequence including Init.
     */
    public void onClick(View v){
    	login();
    }
    
    /**
     * Weak reference, so the delayed message does not keep a finished activity alive.
     */
    static class LoginHandler extends Handler {
    	/**
    	 * 弱引用 LoginActivity
    	 */
    	WeakReference<LoginActivity> mActivity;
    	
    	public LoginHandler(LoginActivity activity) {
			mActivity = new WeakReference<LoginActivity>(activity);
		}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		LoginActivity activity = mActivity.get();
    		activity.loadingView.setVisibility(View.INVISIBLE);
    		switch (msg.what) {
			case 1:
				activity.retry.setVisibility(View.VISIBLE);
				Toast.makeText(activity.context, R.string.err_server_shutdown, Toast.LENGTH_SHORT).show();
				KaerNetclass.GetInstance().Uninit();
				break;
			case 5:
				activity.retry.setVisibility(View.VISIBLE);
				Toast.makeText(activity.context, R.string.err_usrname_or_pwd_error, Toast.LENGTH_SHORT).show();
				KaerNetclass.GetInstance().Uninit();
				break;
			case 6:
				activity.retry.setVisibility(View.VISIBLE);
				Toast.makeText(activity.context, R.string.err_login_already, Toast.LENGTH_SHORT).show();
				KaerNetclass.GetInstance().Uninit();
				break;
			// Only code 13 counts as success. The activity finishes so back does not return to the
			// login screen.
			case 13:
				Intent intent = new Intent(activity, ChannelActivity.class);
				activity.startActivity(intent);
				activity.finish();
				break;

			// Any code other than 1, 5, 6 and 13 is reported as a connection timeout.
			default:
				activity.retry.setVisibility(View.VISIBLE);
				Toast.makeText(activity.context, R.string.err_connection_timeout, Toast.LENGTH_SHORT).show();
				KaerNetclass.GetInstance().Uninit();
				break;
			}	
    	}
    }

}
