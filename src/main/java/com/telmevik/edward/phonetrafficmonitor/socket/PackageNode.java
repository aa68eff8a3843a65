/*
 * One queue slot: a 2000-byte buffer, the valid length in it, and the source connection ID.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

public class PackageNode {
    //数据缓冲区
    byte[] pBuf = new byte[AlgorithmClass.GetDefaultBufferSize()];
    //缓冲区大小
    int iBufLength;
    //连接ID
    int iConnectID;
}
