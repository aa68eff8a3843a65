/*
 * Tests PlayActivity: normal playback followed by teardown through the title bar, and the failure
 * dialog for a device the server will not stream. open builds the player with the same three
 * extras ChannelActivity sends, and ListenTalkTest and WeatherTest reuse it.
 */
package com.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;
import com.weltato.android.mobile.video.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
	private Stubs platform;

	@After
	public void tearDown() throws Exception {
		KaerNetclass.GetInstance().Uninit();
		platform.stop();
	}

	/** The player as ChannelActivity opens it. */
	static PlayActivity open(String name, String inforId, String channelId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
				.putExtra("name", name).putExtra("InforID", inforId).putExtra("channelID", channelId);
		return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
	}

	@Test
	public void playsTheCameraAndTheBackControlTearsDown() throws Exception {
		platform = Stubs.platform();
		Stubs.login();
		PlayActivity activity = open("苏堤春晓", "1001", "258");
		assertEquals("苏堤春晓", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		// A channelID of 258 must be requested from the server as channel 2.
		assertTrue(platform.await("video request").startsWith("video request device 1001 channel 2 "));
		// The progress dialog is captured before idling, so a dialog shown later cannot replace
		// this reference.
		Dialog progress = ShadowDialog.getLatestDialog();
		Stubs.idleUntil(() -> !progress.isShowing());

		// A 720x1280 canvas gets the 352x288 picture in (0,170)-(720,770): red left half, blue right.
		Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		// Drawing is repeated until a decoded frame shows strong red at (180,470), in the
		// picture's left half.
		Stubs.idleUntil(() -> {
			activity.vv.draw(new Canvas(screen));
			return Color.red(screen.getPixel(180, 470)) > 200;
		});
		assertEquals(0, Color.green(screen.getPixel(180, 470)), 40);
		assertEquals(0, Color.red(screen.getPixel(540, 470)), 40);
		assertTrue(Color.blue(screen.getPixel(540, 470)) > 200);
		// The rows just above and below the picture must stay 0, the untouched value of the new
		// bitmap, so the view draws nothing outside the picture area.
		assertEquals(0, screen.getPixel(360, 160));
		assertEquals(0, screen.getPixel(360, 780));

		ViewGroup titleBar = (ViewGroup) activity.findViewById(R.id.title).getParent();
		// The first child of the title bar serves as the back control.
		titleBar.getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
		// The drawing thread must end within 5 s, and the server must see the transfer connection
		// close.
		activity.vv.threadrun.join(5000);
		assertFalse(activity.vv.threadrun.isAlive());
		platform.await("transfer connection closed");
	}

	@Test
	public void anUnknownDeviceShowsTheFailureDialogWhoseOkFinishes() throws Exception {
		platform = Stubs.platform();
		Stubs.login();
		// The server sends no transfer address for a device it does not list as started. The
		// player must give up and replace its progress dialog with the failure dialog.
		PlayActivity activity = open("滨江园区", "1002", "1");
		Stubs.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请求视频失败！", shadowOf(failure).getMessage().toString());
		// bThreadFlag must be false after the failure.
		assertFalse(activity.vv.bThreadFlag);

		failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Stubs.idleUntil(activity::isFinishing);
		// The OK button must finish the activity with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
