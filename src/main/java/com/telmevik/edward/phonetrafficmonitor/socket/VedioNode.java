/*
 * iResult starts at -1. KaerNetclass goes on to request video only when iResult is 0, and then
 * uses iIp and iPort as the stream endpoint.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

public class VedioNode {
    int iResult = -1;
    int iIp = 0;
    int iPort = 0;
}
