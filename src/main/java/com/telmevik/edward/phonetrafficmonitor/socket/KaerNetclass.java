/*
 * A process-wide front end for the monitoring client. Each command is forwarded to the single
 * ConnectCtrlClass created with the instance, while frame reads drain the shared FrameBufClass
 * buffers. A video request first drops any current video transfer and clears all three frame
 * buffers. It then asks the controller for a transfer endpoint and requests the stream from that
 * address and port. Most boolean results are true only when the controller returns 0.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

import android.view.View;

import java.nio.ByteBuffer;

public class KaerNetclass {

    private static KaerNetclass __pInstance = null;
    ConnectCtrlClass m_ConnectCtrlClass = null;

    private KaerNetclass()
    {
        m_ConnectCtrlClass = new ConnectCtrlClass();
    }

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static KaerNetclass GetInstance()
    {
        if(__pInstance == null)
            __pInstance = new KaerNetclass();
        return __pInstance;
    }

    public void Init()
    {
        m_ConnectCtrlClass.Init();
    }

    public void Uninit()
    {
        m_ConnectCtrlClass.Uninit();
    }

    public int UserLogin(String strIp,int iPort,String strUserName,String strUserPass)
    {
       return m_ConnectCtrlClass.UserLogin(strIp,iPort,strUserName,strUserPass);
    }

    public int SetPassword(String strOldPass, String strNewPass)
    {
        return m_ConnectCtrlClass.SetPassword(strOldPass,strNewPass);
    }

    public int QuestXml(byte[] pBuf,int iBufLength)
    {
        return m_ConnectCtrlClass.QuestXml(pBuf,iBufLength);
    }

    /**
     * pView is only checked for null and is not otherwise used.
     */
    public boolean QuestVideo(int iVid, byte bChildId, View pView)
    {
        boolean bResult = false;

        if(pView != null){
            bResult = QuestVideo(iVid, bChildId);
        }

        return bResult;
    }

    /**
     * Always returns null.
     */
    public ByteBuffer GetByteBuffer()
    {
        return null;
    }

    /**
     * Defaults: small-code flag off, type 0, audio 1, talk 1.
     */
    public boolean QuestVideo(int iVid, byte bChildId)
    {
        return QuestVideo(iVid,bChildId,false,(byte)0,(byte)1,(byte)1);
    }


    /**
     * The small-code flag adds 0x80 to the channel byte, so child 2 becomes 0x82. The result is
     * true only when the controller returns 0.
     */
    public boolean QuestAudio(int iVid, byte bChildId, boolean bIsSmallCode, byte bType, byte bAudio, byte bTalk)
    {
        boolean bResult = false;
        byte bCode = bChildId;
        if(bIsSmallCode)
            bCode += 0x80;
        int iRet = m_ConnectCtrlClass.QuestAudio(iVid,bCode,bType,bAudio,bTalk);
        if(0 == iRet)
        {
            bResult = true;
        }

        return bResult;
    }

    /**
     * The transfer lookup gets the unmodified bChildId; only the later stream request carries the
     * 0x80 small-code bit. An iResult other than 0 from the lookup skips the stream request and
     * returns false.
     */
    public boolean QuestVideo(int iVid, byte bChildId,boolean bIsSmallCode, byte bType, byte bAudio, byte bTalk)
    {
        boolean bResult = false;
        DisconnectVedio();

        VedioNode pVedioNode = m_ConnectCtrlClass.QuestVideoTransfer(iVid,bChildId,(byte)0);
        if(0 == pVedioNode.iResult){
            byte bCode = bChildId;
            if(bIsSmallCode)
                bCode += 0x80;
            if(0 == m_ConnectCtrlClass.QuestVideo(pVedioNode.iIp,pVedioNode.iPort,iVid,bCode,bType,bAudio,bTalk)){
                bResult = true;
            }

        }

        return bResult;
    }

    public boolean DoTalk(int iVid, byte bChildId, int len, byte[] pBuf)
    {
        return m_ConnectCtrlClass.DoTalk(iVid,bChildId,pBuf,len);
    }

    public byte GetFrameCodeType()
    {
        return m_ConnectCtrlClass.GetFrameType();
    }

    /**
     * The three frame buffers are cleared whatever the controller returns, so no bytes from an
     * earlier stream are handed out after this call.
     */
    public boolean DisconnectVedio()
    {
        boolean bResult = m_ConnectCtrlClass.DisconnectTransferVideo();
        FrameBufClass.GetInstance().ClearVideoFrameBuf();
        FrameBufClass.GetInstance().ClearAudioFrameBuf();
        FrameBufClass.GetInstance().ClearTalkFrameBuf();
        return bResult;
    }

    /**
     * Returns the controller's boolean from YTControl, whereas the method below returns the byte
     * from MYYTControl with the same arguments.
     */
    public boolean AnsyYTControl(int iVid,byte bChildId,byte bCommand, byte bSpeed)
    {
        return m_ConnectCtrlClass.YTControl(iVid,bChildId,bCommand,bSpeed);
    }

    public byte YTControl(int iVid,byte bChildId,byte bCommand, byte bSpeed)
    {
        return m_ConnectCtrlClass.MYYTControl(iVid,bChildId,bCommand,bSpeed);
    }

    /**
     * Drains all pending video bytes into pBuf at iResOffset and returns how many were copied, or
     * 0 if none.
     */
    public int GetVideoFrameFromBuf(byte[] pBuf,int iResOffset)
    {
        return FrameBufClass.GetInstance().GetVideoFrameFromBuf(pBuf,iResOffset);
    }

    public int GetAudioFrameFromBuf(byte[] pBuf,int iResOffset)
    {
        return FrameBufClass.GetInstance().GetAudioFrameFromBuf(pBuf,iResOffset);
    }

    public boolean Online(int[] iVid,byte[] pResultBuf){

        return m_ConnectCtrlClass.GetNodeIsOnline(iVid,pResultBuf);
    }

    public int AlarmDefence(int iVid,byte bAlert1,byte bAlert2,byte bAlert3,byte bAlert4)
    {
        return m_ConnectCtrlClass.AlarmDefence(iVid,bAlert1,bAlert2,bAlert3,bAlert4);
    }
}
