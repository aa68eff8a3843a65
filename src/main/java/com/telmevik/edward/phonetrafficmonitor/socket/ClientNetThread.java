/*
 * One TCP client connection with its own reader thread. ConnectToServer opens the socket, sets a 1
 * s read timeout, allocates a 2000-byte receive buffer and starts run(), which calls
 * RecvDataFromServer repeatedly while bThreadRunFlag is set. Incoming bytes are reassembled into
 * whole packets using the length field of the 6-byte header. Each complete packet is copied into
 * the shared PackageNodeQueue, tagged with this connection's ID. SendTcpData writes on the
 * caller's thread under the object lock, and DisconnectToServer closes the socket and ends the
 * read loop.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ClientNetThread implements Runnable {
    /**
     * A static counter shared by every instance. Each successful connect takes the next value
     * starting at 1, so a real ID is positive and -1 signals failure.
     */
    private static int iClientID = 0;
    private int iCurrentClientNetID = 0;
    private Socket m_SocketClient = null;
    private DataOutputStream m_Sender = null;
    private DataInputStream m_Recver = null;
    private int iIpAddr = 0;
    private int iPort = 0;
    private volatile boolean bThreadRunFlag = false;
    /**
     * The number of bytes still wanted for the current header or body, paired with iWritePosition,
     * which counts the bytes already in pRecvBuf. Reading starts by waiting for a full 6-byte
     * header.
     */
    private int iHopeReadLength = AlgorithmClass.GetDefaultProtocolHeadLength();
    private int iWritePosition = 0;
    private Thread pThread = null;
    private byte[] pRecvBuf = null;
    /**
     * A millisecond timestamp, set to the current time on connect and otherwise changed only
     * through SetIdleTime.
     */
    private long iIdleTime = 0;


    public ClientNetThread()
    {

    }

    public int GetIpAddr()
    {
        return iIpAddr;
    }

    public int GetPort()
    {
        return iPort;
    }

    public int GetCurrentClientNetID()
    {
        return iCurrentClientNetID;
    }

    public long GetIdleTime()
    {
        return iIdleTime;
    }

    public void SetIdleTime(long iTime)
    {
        iIdleTime = iTime;
    }

    /**
     * Returns the new connection ID, or -1 on an IOException or when a socket is already open; in
     * that case the old socket is kept. iIpAddr and iPort are overwritten before that check in
     * both cases.
     */
    public int ConnectToServer(String strIP, int iPort){
        int iResult = -1;
        iIpAddr = AlgorithmClass.IpToInt(strIP);
        this.iPort = iPort;
        try {
            if(null == m_SocketClient){
                m_SocketClient = new Socket(strIP,iPort);
                if(null != m_SocketClient)
                {
                    if(null == pRecvBuf){
                        pRecvBuf = new byte[AlgorithmClass.GetDefaultBufferSize()];
                    }
                    // With the 1 s timeout, a read with no data ends in an exception that
                    // RecvDataFromServer logs. The loop in run() therefore rechecks bThreadRunFlag
                    // at least once a second.
                    m_SocketClient.setSoTimeout(1000);
                    m_Recver = new DataInputStream(m_SocketClient.getInputStream());
                    m_Sender = new DataOutputStream(m_SocketClient.getOutputStream());
                    SetIdleTime(System.currentTimeMillis());
                    bThreadRunFlag = true;
                    pThread = new Thread(this);
                    pThread.start();
                    iCurrentClientNetID = ++iClientID;
                    iResult = iCurrentClientNetID;
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return iResult;
    }

    public int ConnectToServer(int iIP, int iPort)
    {
        String strIP = AlgorithmClass.IntToIp(iIP);
        return ConnectToServer(strIP,iPort);
    }

    /**
     * Returns false when not connected or when the write throws. Synchronizing on this keeps the
     * bytes of two concurrent callers' packets from interleaving on the stream.
     */
    public boolean SendTcpData(byte[] pBuf, int iBufLength)
    {
        boolean bResult = false;
        if(null == m_Sender){
            return bResult;
        }
        try {
            synchronized (this){
                m_Sender.write(pBuf, 0, iBufLength);
                bResult = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Closing the socket first makes a blocked read fail, and clearing the flag then lets run()
     * leave its loop. The reader thread also calls this on end of stream. A second call does
     * nothing, because m_SocketClient is already null.
     */
    public void DisconnectToServer()
    {
        try{
            if(null != m_SocketClient){
                m_SocketClient.close();
                bThreadRunFlag = false;
                pThread.interrupt();
                m_SocketClient = null;
                m_Recver = null;
                m_Sender = null;
                pRecvBuf = null;
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * One step of the packet state machine; it always returns true. For example, six header bytes
     * with 16 at offset 2 leave 10 body bytes expected. When those 10 arrive, all 16 bytes are
     * queued. A header length of exactly 6 is queued at once. A length under 6, or a body that
     * would pass 2000 bytes, discards the header and resynchronizes on the next 6 bytes.
     */
    public boolean RecvDataFromServer()
    {
        boolean bResult = true;
        if(null == m_Recver)
            return bResult;

        try {
             // read may return fewer bytes than requested. Those are accumulated by the last
             // branch, and the rest is asked for on the next call.
             int iReadLength = m_Recver.read(pRecvBuf,iWritePosition,iHopeReadLength);
             if(-1 == iReadLength)
             {
                 DisconnectToServer();
             }else if(iReadLength == iHopeReadLength){
                 iWritePosition += iReadLength;
                 iHopeReadLength -= iReadLength;
                 // After a complete read, the position equals 6 only when a header has just been
                 // finished. Any other value means a body has just been finished.
                 if(iWritePosition == AlgorithmClass.GetDefaultProtocolHeadLength()){
                     iHopeReadLength = AlgorithmClass.GetIntValue(pRecvBuf,2);
                     iHopeReadLength -= AlgorithmClass.GetDefaultProtocolHeadLength();
                     if(iHopeReadLength < 0 || iWritePosition + iHopeReadLength > AlgorithmClass.GetDefaultBufferSize()){
                         iWritePosition = 0;
                         iHopeReadLength = AlgorithmClass.GetDefaultProtocolHeadLength();
                     }else if(0 == iHopeReadLength){
                         PackageNodeQueue.GetInstance().AddPackageToQueue(GetCurrentClientNetID(),pRecvBuf,iWritePosition);
                         iWritePosition = 0;
                         iHopeReadLength = AlgorithmClass.GetDefaultProtocolHeadLength();
                     }
                 }else{
                     PackageNodeQueue.GetInstance().AddPackageToQueue(GetCurrentClientNetID(),pRecvBuf,iWritePosition);
                     iWritePosition = 0;
                     iHopeReadLength = AlgorithmClass.GetDefaultProtocolHeadLength();
                 }


             }else if(iReadLength < iHopeReadLength){
                iWritePosition += iReadLength;
                iHopeReadLength -= iReadLength;
             }

        } catch (Exception e) {
            // Timeouts and other read errors are logged and swallowed, so run() keeps looping
            // until the flag is cleared.
            Log.e("ClientNetThread",e.getMessage());
        }
        return bResult;
    }




    /**
     * Resetting the read state here means each new thread begins by expecting a fresh header.
     */
    @Override
    public void run() {
        iHopeReadLength = AlgorithmClass.GetDefaultProtocolHeadLength();
        iWritePosition = 0;

        while(bThreadRunFlag){
            try{
                RecvDataFromServer();
            }
            catch (Exception e){
                break;
            }
        }

    }
}
