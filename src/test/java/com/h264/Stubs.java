package com.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Runs a stand-in of stubs/ (or another Java program) for a test and reads what it prints. */
public class Stubs {
	private final Process process;
	private final List<String> lines = new ArrayList<>();
	private int seen = 0;

	public Stubs(String... command) throws IOException {
		List<String> line = new ArrayList<>();
		line.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		line.addAll(Arrays.asList(command));
		process = new ProcessBuilder(line).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String next; (next = out.readLine()) != null;) {
					synchronized (lines) {
						lines.add(next);
					}
				}
			} catch (IOException e) {
				// the program has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The video platform's stand-in, up and listening; args as its command line takes them. */
	public static Stubs platform(String... args) throws IOException {
		return started("stubs/VideoPlatformServer.java", args);
	}

	public static Stubs weather() throws IOException {
		return started("stubs/WeatherServer.java");
	}

	private static Stubs started(String source, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(source));
		command.addAll(Arrays.asList(args));
		Stubs stub = new Stubs(command.toArray(new String[0]));
		stub.await("listening");
		return stub;
	}

	/** The next printed line, after the last one awaited, that holds text. */
	public String await(String text) {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			synchronized (lines) {
				for (; seen < lines.size(); seen++) {
					if (lines.get(seen).contains(text))
						return lines.get(seen++);
				}
			}
			if (!process.isAlive() && seen == lines.size())
				break;
			sleep(20);
		}
		fail("never printed \"" + text + "\"; printed: " + output());
		return null;
	}

	public String output() {
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/** Runs the main looper, its clock going on, until condition holds. */
	public static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			sleep(10);
		}
	}

	/** Logs in to the stand-in as LoginActivity does. */
	public static void login() {
		KaerNetclass.GetInstance().Init();
		assertEquals(13, KaerNetclass.GetInstance().UserLogin("127.0.0.1", 22616, "sample_user", "PASSWORD_PLACEHOLDER"));
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
