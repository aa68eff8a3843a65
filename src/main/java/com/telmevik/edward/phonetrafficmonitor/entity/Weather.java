/*
 * Plain data holder: one WeatherInfo of string fields, kept in the weatherinfo field.
 */
package com.telmevik.edward.phonetrafficmonitor.entity;

public class Weather {
	public static class WeatherInfo{
		public String city;
		public String cityid;
		public String temp1;
		public String temp2;
		public String weather;
		public String img1;
		public String img2;
		public String ptime;
	}
	
	public WeatherInfo weatherinfo;
}
