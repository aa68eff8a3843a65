/*
 * Tests the weather shown by PlayActivity and HttpUtils.getDataFromNet, using the program that
 * Stubs.weather starts. The handler test calls PlayActivity.RequestHandler directly, so it needs
 * no server.
 */
package com.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Message;
import android.widget.TextView;

import com.telmevik.edward.phonetrafficmonitor.http.HttpUtils;
import com.weltato.android.mobile.video.R;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private static final String CITY = "http://www.weather.com.cn/data/cityinfo/101221301.html";
	private Stubs weather;

	@After
	public void tearDown() throws Exception {
		if (weather != null)
			weather.stop();
	}

	@Test
	public void thePlayerShowsTodaysWeather() throws Exception {
		weather = Stubs.weather();
		PlayActivity activity = PlayActivityTest.open("断桥残雪", "1001", "257");
		TextView temperature = activity.findViewById(R.id.temperature);
		Stubs.idleUntil(() -> temperature.length() > 0);
		assertEquals("5℃ ~ 15℃", temperature.getText().toString());
		assertEquals("多云转晴", ((TextView) activity.findViewById(R.id.weather)).getText().toString());
	}

	@Test
	public void noAnswerGivesNull() throws Exception {
		// Before that program runs, the city request must give null. After it starts, the same
		// request gives a body, while a city number it does not serve again gives null.
		assertNull(HttpUtils.getDataFromNet(CITY));
		weather = Stubs.weather();
		assertNotNull(HttpUtils.getDataFromNet(CITY));
		assertNull(HttpUtils.getDataFromNet("http://www.weather.com.cn/data/cityinfo/999.html"));
	}

	@Test
	public void noDataOrABodyThatIsNotJsonLeavesTheViews() {
		PlayActivity activity = PlayActivityTest.open("断桥残雪", "1001", "257");
		TextView temperature = activity.findViewById(R.id.temperature);
		temperature.setText("-");
		// The handler is called directly, once with no data and once with a body that is not JSON.
		// Neither call may replace the "-" set above.
		PlayActivity.RequestHandler handler = new PlayActivity.RequestHandler(activity);
		handler.handleMessage(Message.obtain(handler, PlayActivity.REQUEST_WEATHER, null));
		handler.handleMessage(Message.obtain(handler, PlayActivity.REQUEST_WEATHER, "<html>busy</html>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("-", temperature.getText().toString());
	}
}
