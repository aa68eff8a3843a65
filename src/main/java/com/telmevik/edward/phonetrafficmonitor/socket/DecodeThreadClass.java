/*
 * An empty class with no fields or methods.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

public class DecodeThreadClass {
}
