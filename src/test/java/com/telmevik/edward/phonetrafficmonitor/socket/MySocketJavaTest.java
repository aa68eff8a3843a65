package com.telmevik.edward.phonetrafficmonitor.socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.h264.Stubs;

import org.junit.Test;

/** The demo as its users run it, a plain JVM against the stand-in; its 100 s of waiting untested. */
public class MySocketJavaTest {
	@Test
	public void theDemoLogsInAndFetchesTheXml() throws Exception {
		Stubs platform = Stubs.platform();
		Stubs demo = new Stubs("-cp", "target/classes:target/demo-classes", MySocketJava.class.getName(), "127.0.0.1");
		try {
			assertTrue(platform.await("login demo_use").endsWith(": 13"));
			platform.await("xml package 1 of 2");
			Thread.sleep(500);
			assertFalse(demo.output(), demo.output().contains("Error"));
		} finally {
			demo.stop();
			platform.stop();
		}
	}
}
