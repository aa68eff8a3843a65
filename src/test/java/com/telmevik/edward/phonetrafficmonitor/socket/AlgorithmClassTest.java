package com.telmevik.edward.phonetrafficmonitor.socket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlgorithmClassTest {
	@Test
	public void anAddressAbove127ConvertsWithoutSaturating() {
		// Each octet is taken as an unsigned byte, high octet first; 192 and 168 are above 127.
		assertEquals(0xC0A80114, AlgorithmClass.IpToInt("192.168.1.20"));
	}
}
