/*
 * Tests the listen and talk menu items of PlayActivity. Before each test, the server starts with
 * the default node file and an empty temporary talk file, so every talk package it receives is
 * appended to that file. The player then opens on a camera, and the test waits until the server
 * logs a video request with audio and talk set. Listening is checked through what Robolectric's
 * AudioTrack shadow is given. Talking is checked by feeding the AudioRecord shadow a fixed cycle
 * of samples and comparing the talk file byte by byte.
 */
package com.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.KeyEvent;

import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class ListenTalkTest {
	/** Samples the microphone gives, and their G.711 u-law codes; the loudest two clip. */
	private static final short[] SPOKEN = {0, 1000, -1000, 8000, -8000, 100, -100, 30000, 32767, -32768};
	/**
	 * Matched by index with SPOKEN. The talk test expects file byte i to equal ULAW[i % 10], so
	 * every sample read must reach the file exactly once, in order, starting from the first.
	 */
	private static final int[] ULAW = {0xFF, 0xCE, 0x4E, 0xA0, 0x20, 0xF2, 0x72, 0x82, 0x80, 0x00};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File talk;
	private Stubs platform;
	private PlayActivity activity;

	@Before
	public void openThePlayer() throws Exception {
		talk = folder.newFile("talk.ulaw");
		platform = Stubs.platform("stubs/nodes.xml", talk.getPath());
		Stubs.login();
		activity = PlayActivityTest.open("雷峰夕照", "1001", "259");
		// Waiting for this line ensures the transfer connection and its request exist before any
		// menu item is clicked.
		platform.await("video request device 1001 channel 3 type 0 audio 1 talk 1");
	}

	@After
	public void tearDown() throws Exception {
		KaerNetclass.GetInstance().Uninit();
		platform.stop();
	}

	@Test
	public void listenPlaysTheCamerasToneUntilSelectedAgain() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		AudioTrack[] track = new AudioTrack[1];
		// Collects the bytes written to any AudioTrack and keeps the last track. The lock is
		// needed because the listener runs on the writing thread while the test thread reads the
		// buffer.
		ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
			synchronized (played) {
				track[0] = audioTrack;
				played.write(data, 0, data.length);
			}
		});
		shadowOf(activity).clickMenuItem(PlayActivity.LISTEN_ID);
		assertTrue(activity.isListen);
		Stubs.idleUntil(() -> {
			synchronized (played) {
				// 3200 bytes are 1600 16-bit samples, which is 200 ms at 8 kHz.
				return played.size() >= 3200;
			}
		});

		// 1 kHz at 8 kHz: 8 samples a period, peaks of 8000 through u-law.
		short[] pcm;
		synchronized (played) {
			// The played bytes are read as little-endian 16-bit PCM.
			ShortBuffer samples = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			pcm = new short[samples.remaining()];
			samples.get(pcm);
		}
		int peak = 0;
		// Finds the largest of the first 8 samples, one period, to set the phase of the expected
		// cosine. For example, if pcm[2] is the top, sample 6 must be near 8000·cos(π) = -8000.
		for (int i = 1; i < 8; i++)
			peak = pcm[i] > pcm[peak] ? i : peak;
		for (int i = 0; i < pcm.length; i++)
			assertEquals("sample " + i, 8000 * Math.cos(2 * Math.PI * (i - peak) / 8), pcm[i], 200);

		shadowOf(activity).clickMenuItem(PlayActivity.LISTEN_ID);
		assertFalse(activity.isListen);
		// The second click must end the playing thread within 5 s and leave its track
		// uninitialised.
		activity.pAudioPlay.join(5000);
		assertFalse(activity.pAudioPlay.isAlive());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track[0].getState());
	}

	@Test
	public void talkSendsTheMicrophoneAsUlawUntilSelectedAgain() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int spoken = 0;

			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
				// Writes each sample low byte first. Because spoken keeps counting across calls,
				// each read continues the SPOKEN cycle where the last one stopped.
				for (int i = 0; i < size / 2; i++, spoken++) {
					audioData[offset + 2 * i] = (byte) SPOKEN[spoken % SPOKEN.length];
					audioData[offset + 2 * i + 1] = (byte) (SPOKEN[spoken % SPOKEN.length] >> 8);
				}
				try {
					// Sleeping size/16 ms paces the source in real time: 16 bytes a millisecond is
					// 8 kHz of 16-bit samples, so 320 bytes wait 20 ms. An interrupt returns 0
					// bytes, so a stopping reader is not held up.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		shadowOf(activity).clickMenuItem(PlayActivity.TALK_ID);
		assertTrue(activity.isTalk);
		// 4000 u-law bytes are 4000 samples, half a second of speech.
		Stubs.idleUntil(() -> talk.length() >= 4000);
		shadowOf(activity).clickMenuItem(PlayActivity.TALK_ID);
		assertFalse(activity.isTalk);
		// The second click must end the talk thread within 5 s and leave its recorder
		// uninitialised.
		activity.pTalkPlay.join(5000);
		assertFalse(activity.pTalkPlay.isAlive());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, activity.pTalkPlay.audioRecord.getState());

		byte[] said = Files.readAllBytes(talk.toPath());
		for (int i = 0; i < said.length; i++)
			assertEquals("byte " + i, ULAW[i % ULAW.length], said[i] & 0xFF);
	}

	@Test
	public void backStopsListenAndTalk() throws Exception {
		shadowOf(activity).clickMenuItem(PlayActivity.LISTEN_ID);
		shadowOf(activity).clickMenuItem(PlayActivity.TALK_ID);
		// With both features running, the back key alone must finish the activity and end both
		// audio threads.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		activity.pAudioPlay.join(5000);
		activity.pTalkPlay.join(5000);
		assertFalse(activity.pAudioPlay.isAlive());
		assertFalse(activity.pTalkPlay.isAlive());
	}
}
