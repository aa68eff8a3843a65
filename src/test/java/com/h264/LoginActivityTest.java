package com.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.telmevik.edward.phonetrafficmonitor.socket.AlgorithmClass;
import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;
import com.weltato.android.mobile.video.R;

import java.io.DataInputStream;
import java.net.Socket;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private Stubs platform;

	@Before
	public void pointAtThisMachine() {
		// commit writes synchronously, so the address is stored before any test builds the
		// activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("ytSpeed", Context.MODE_PRIVATE)
				.edit().putString("serverIP", "127.0.0.1").commit();
	}

	@After
	public void tearDown() throws Exception {
		KaerNetclass.GetInstance().Uninit();
		// The no-server test assigns platform only after its first check, so platform can still be
		// null when tearDown runs.
		if (platform != null)
			platform.stop();
	}

	@Test
	public void loginOpensTheChannelList() throws Exception {
		platform = Stubs.platform();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());

		// The server logs names cut to their first 8 bytes, hence "sample_u". Result 13 is the
		// server's answer for an accepted login.
		assertTrue(platform.await("login sample_u").endsWith(": 13"));
		Stubs.idleUntil(activity::isFinishing);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChannelActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aWrongPasswordShowsItsToastAndTheRetryImage() throws Exception {
		platform = Stubs.platform();
		Stubs.login();
		// The password is changed on a separate login first. The server keeps the new value in
		// memory while its process runs. Uninit then drops this session, so the activity's login
		// fails only on the password.
		assertEquals(0, KaerNetclass.GetInstance().SetPassword("PASSWORD_PLACEHOLDER", "changed1"));
		platform.await("password changed");
		KaerNetclass.GetInstance().Uninit();

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertFailure(activity, R.string.err_usrname_or_pwd_error);
		// 5 is the server's result when the key or the digest does not match.
		assertTrue(platform.await("login sample_u").endsWith(": 5"));
	}

	@Test
	public void aUserLoggedInElsewhereShowsItsToast() throws Exception {
		platform = Stubs.platform();
		// While this connection stays open, the server keeps the name in its logged-in set and
		// answers the activity's login with 6. The try block closes the connection at the end.
		try (Socket elsewhere = loginElsewhere()) {
			LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			assertFailure(activity, R.string.err_login_already);
		}
	}

	@Test
	public void noServerShowsTheTimeoutAndRetryLogsInAgain() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// No server is listening yet, so the connection fails and the timeout toast is expected.
		assertFailure(activity, R.string.err_connection_timeout);

		platform = Stubs.platform();
		// Starting the server and then pressing retry must lead to ChannelActivity without
		// restarting the activity.
		activity.findViewById(R.id.retry).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
		Stubs.idleUntil(activity::isFinishing);
		assertEquals(ChannelActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertFailure(LoginActivity activity, int message) {
		View retry = activity.findViewById(R.id.retry);
		Stubs.idleUntil(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	/** Logs sample_user in on a connection of its own, as a second phone would, and keeps it open. */
	private static Socket loginElsewhere() throws Exception {
		// Repeats the client's exchange by hand. A 0xD0 request returns 18 bytes, with the client
		// id at offset 6 and the 8-byte key at offset 10. The login package then carries the name
		// at 14, the key at 22 and, at 30, the MD5 of name, key and password, 8 bytes each. The
		// answer's byte 14 holds the result.
		Socket socket = new Socket("127.0.0.1", 22616);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] buf = new byte[46];
		socket.getOutputStream().write(buf, 0, AlgorithmClass.MakePackage(buf, (byte) 0xD0, 4));
		in.readFully(buf, 0, 18);
		byte[] keyed = new byte[24];
		AlgorithmClass.CopyString(keyed, 0, "sample_u", 8);
		AlgorithmClass.CopyArray(keyed, 8, buf, 10, 8);
		// The server cuts the stored password to 8 bytes before hashing, so these 8 bytes are what
		// it compares.
		AlgorithmClass.CopyString(keyed, 16, "PASSWORD", 8);
		// The key must be copied to 22 before the name is written at 14, because the name
		// overwrites bytes 14 to 17, which still hold half of the received key.
		AlgorithmClass.CopyArray(buf, 22, buf, 10, 8);
		AlgorithmClass.CopyString(buf, 14, "sample_u", 8);
		AlgorithmClass.CopyArray(buf, 30, MessageDigest.getInstance("MD5").digest(keyed), 0, 16);
		socket.getOutputStream().write(buf, 0, AlgorithmClass.MakePackage(buf, (byte) 0x80, 40));
		in.readFully(buf, 0, 15);
		assertEquals(13, buf[14]);
		return socket;
	}
}
