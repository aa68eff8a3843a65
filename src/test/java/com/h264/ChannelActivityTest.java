/*
 * Robolectric tests of ChannelActivity against the platform server that Stubs starts as a separate
 * Java process. Each test starts that server, sometimes with a node file of its own, and logs the
 * KaerNetclass singleton in. It then builds the activity and waits in loaded until the list has an
 * adapter and the loading dialog is gone. tearDown uninitialises the shared singleton and stops
 * the server process, so the next test can bind the fixed control and transfer ports again and
 * start from a fresh login.
 */
package com.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmevik.edward.phonetrafficmonitor.service.MyDataBaseAdapter;
import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;
import com.weltato.android.mobile.video.R;

import android.content.Intent;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Stubs platform;

	@After
	public void tearDown() throws Exception {
		KaerNetclass.GetInstance().Uninit();
		platform.stop();
	}

	@Test
	public void listsTheCamerasAndOpensThePlayerForTheOneTapped() throws Exception {
		platform = Stubs.platform();
		Stubs.login();
		ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class).setup().get();
		ListView list = loaded(activity);

		String[] cameras = {"断桥残雪", "苏堤春晓", "雷峰夕照"};
		ListAdapter adapter = list.getAdapter();
		assertEquals(cameras.length, adapter.getCount());
		for (int i = 0; i < cameras.length; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(cameras[i], ((TextView) row.findViewById(R.id.text)).getText().toString());
			BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable();
			// Every row, not only the first, must show a bitmap icon with this exact ARGB value at
			// its pixel (24,24).
			assertEquals(0xFF2E7D32, icon.getBitmap().getPixel(24, 24));
		}

		MyDataBaseAdapter db = new MyDataBaseAdapter(activity);
		db.open();
		Cursor count = db.select("select count(*) from node");
		count.moveToFirst();
		// Counts every row the activity stored from the default node file, whatever its type.
		assertEquals(27, count.getInt(0));
		// Only the type-2 rows are read, ordered by InforID. Device 1001 must be stored with state
		// 1 and device 1002 with state 0.
		Cursor devices = db.select("select InforID, state from node where type = 2 order by InforID");
		devices.moveToFirst();
		assertEquals("1001 1", devices.getString(0) + " " + devices.getString(1));
		devices.moveToNext();
		assertEquals("1002 0", devices.getString(0) + " " + devices.getString(1));
		db.close();

		// Tapping position 1, the second camera, must start PlayActivity with that camera's name,
		// the InforID of its device and its channelID, all as string extras.
		shadowOf(list).performItemClick(1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("苏堤春晓", play.getStringExtra("name"));
		assertEquals("1001", play.getStringExtra("InforID"));
		assertEquals("258", play.getStringExtra("channelID"));
	}

	@Test
	public void anXmlWithoutCamerasGivesAnEmptyList() throws Exception {
		File nodes = folder.newFile("nodes.xml");
		// The bytes are encoded in GB2312, as the declaration says, so the server's XML parser
		// reads the Chinese name. The file has a single NodeType 2 device and no cameras.
		Files.write(nodes.toPath(), ("<?xml version=\"1.0\" encoding=\"GB2312\"?>\n<Nodes>\n"
				+ "\t<Node ID=\"100\" Name=\"主机\" NodeType=\"2\" ParentID=\"0\" InforID=\"1001\" IsStart=\"1\"/>\n"
				+ "</Nodes>\n").getBytes(Charset.forName("GB2312")));
		platform = Stubs.platform(nodes.getPath());
		Stubs.login();
		ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class).setup().get();
		assertEquals(0, loaded(activity).getAdapter().getCount());
	}

	@Test
	public void noXmlStillEndsTheLoadingWithAnEmptyList() throws Exception {
		platform = Stubs.platform();
		Stubs.login();
		// With the server stopped after login, the request for the node XML gets no answer.
		// Loading must still end with an empty list and the dialog dismissed.
		platform.stop();
		ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class).setup().get();
		assertEquals(0, loaded(activity).getAdapter().getCount());
	}

	/** The list once the node XML is in, the progress dialog gone. */
	private static ListView loaded(ChannelActivity activity) {
		// Idles the main looper until the activity has set an adapter, for at most 30 s through
		// Stubs.idleUntil. It then requires the latest dialog shown, taken to be the loading
		// dialog, to be closed.
		ListView list = activity.findViewById(R.id.list);
		Stubs.idleUntil(() -> list.getAdapter() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return list;
	}
}
