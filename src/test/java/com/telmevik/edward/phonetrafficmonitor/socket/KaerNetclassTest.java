/*
 * Tests KaerNetclass calls directly against the server. Before each test the server starts and the
 * singleton logs in through Stubs.login. tearDown uninitialises the singleton and stops the
 * server, so the next Init starts from scratch.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.h264.Stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KaerNetclassTest {
	private final KaerNetclass net = KaerNetclass.GetInstance();
	private Stubs platform;

	@Before
	public void logIn() throws Exception {
		platform = Stubs.platform();
		Stubs.login();
	}

	@After
	public void tearDown() throws Exception {
		net.Uninit();
		platform.stop();
	}

	@Test
	public void setPasswordChangesTheLoginsPassword() {
		// A wrong old password gives -1 and leaves the stored one. After a successful change, the
		// new password logs in with 13 and the old one gets 5.
		assertEquals(-1, net.SetPassword("wrong", "secret7"));
		assertEquals(0, net.SetPassword("PASSWORD_PLACEHOLDER", "secret7"));
		assertEquals(13, loginAgain("secret7"));
		assertEquals(5, loginAgain("PASSWORD_PLACEHOLDER"));
	}

	private int loginAgain(String password) {
		net.Uninit();
		// The server frees the name only when it sees the connection close. Logging in before that
		// log line would be answered 6, already logged in.
		platform.await("control connection closed");
		net.Init();
		return net.UserLogin("127.0.0.1", 22616, "sample_user", password);
	}

	@Test
	public void questXmlJoinsThePackagesAndRefusesASmallBuffer() throws Exception {
		byte[] xml = new byte[1024 * 1024];
		int length = net.QuestXml(xml, xml.length);
		// The server sends the file in 1500-byte pieces, and the joined result must equal the file
		// exactly. The default node file does not fit in 2000 bytes, so QuestXml must return -2
		// for that buffer.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/nodes.xml")), Arrays.copyOf(xml, length));
		assertEquals(-2, net.QuestXml(new byte[2000], 2000));
	}

	@Test
	public void alarmDefenceSetsTheFourAlertBytes() {
		// The server logs the four bytes in the order they were sent.
		assertEquals(0, net.AlarmDefence(1001, (byte) 1, (byte) 0, (byte) 1, (byte) 3));
		platform.await("alarm defence for device 1001: 1 0 1 3");
	}

	@Test
	public void panTiltGivesTheServersResultAndTheAsyncOneStops() throws Exception {
		// The server answers 1 for a device in its node file and 0 for any other, and YTControl
		// must return that byte.
		assertEquals(1, net.YTControl(1001, (byte) 2, (byte) 5, (byte) 0x30));
		assertEquals(0, net.YTControl(4242, (byte) 2, (byte) 5, (byte) 0x30));
		// The asynchronous call sends the command and, later, a stop command 19 for the same
		// device and channel.
		net.AnsyYTControl(1001, (byte) 2, (byte) 6, (byte) 0x30);
		platform.await("pan/tilt device 1001 channel 2 command 6");
		platform.await("pan/tilt device 1001 channel 2 command 19");

		// a command within 500 ms of the last replaces it: only the newer one is stopped
		net.AnsyYTControl(1001, (byte) 2, (byte) 7, (byte) 0x30);
		assertTrue(platform.await("pan/tilt").endsWith("command 7"));
		net.AnsyYTControl(1001, (byte) 2, (byte) 8, (byte) 0x30);
		assertTrue(platform.await("pan/tilt").endsWith("command 8"));
		assertTrue(platform.await("pan/tilt").endsWith("command 19"));
		// After a second has passed, command 19 must appear exactly twice in all output: once for
		// command 6 and once for command 8.
		Thread.sleep(1000);
		assertEquals(2, platform.output().split("command 19", -1).length - 1);
	}

	@Test
	public void questAudioAsksTheOpenTransferConnectionForSound() throws Exception {
		// Before any video request there is no open transfer connection, so QuestAudio must return
		// false.
		assertFalse(net.QuestAudio(1001, (byte) 1, false, (byte) 0, (byte) 1, (byte) 0));
		assertTrue(net.QuestVideo(1001, (byte) 1, false, (byte) 0, (byte) 0, (byte) 0));
		assertTrue(net.QuestAudio(1001, (byte) 1, false, (byte) 0, (byte) 1, (byte) 0));

		byte[] sound = new byte[100 * 1024];
		int length = 0;
		// Polls for up to about 5 s. The server sends sound in 160-byte frames, so whatever has
		// arrived must be a whole number of frames.
		for (int i = 0; i < 500 && length == 0; i++) {
			Thread.sleep(10);
			length = net.GetAudioFrameFromBuf(sound, 0);
		}
		assertEquals(0, length % 160);
		assertTrue(length > 0);
		// Closes the transfer connection, which also stops the server's streaming threads.
		net.DisconnectVedio();
	}
}
