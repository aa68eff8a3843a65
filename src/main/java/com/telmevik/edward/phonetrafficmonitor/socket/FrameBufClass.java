/*
 * A process-wide holder of three 100 KB byte buffers, one each for audio, video and talk.
 * Producers append raw bytes through the AddTo… methods. A consumer then takes everything
 * collected so far through the matching Get…FromBuf call, which copies all pending bytes out and
 * empties that buffer. The Clear… methods discard pending bytes without copying them.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

public class FrameBufClass {
    private static FrameBufClass __pInstance = null;

    //视音频缓冲区
    private MyFrameBufClass pAudioBuf = new MyFrameBufClass();
    private MyFrameBufClass pVideoBuf = new MyFrameBufClass();
    private MyFrameBufClass pTalkBuf  = new MyFrameBufClass();

    private FrameBufClass()
    {

    }

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static FrameBufClass GetInstance()
    {
        if(null == __pInstance)
            __pInstance = new FrameBufClass();
        return __pInstance;
    }

    public int GetTalkFrameFromBuf(byte[] pBuf,int iResOffset)
    {
        return pTalkBuf.GetFrameFromBuf(pBuf,iResOffset);
    }

    public boolean AddToTalkFrameBuf(byte[] pBuf,int iResOffset,int iLength)
    {
        return pTalkBuf.AddToFrameBuf(pBuf,iResOffset,iLength);
    }

    public void ClearTalkFrameBuf()
    {
        pTalkBuf.ClearFrameBuf();
    }

    public int GetVideoFrameFromBuf(byte[] pBuf,int iResOffset)
    {
        return pVideoBuf.GetFrameFromBuf(pBuf,iResOffset);
    }

    public boolean AddToVideoFrameBuf(byte[] pBuf,int iResOffset,int iLength)
    {
        return pVideoBuf.AddToFrameBuf(pBuf,iResOffset,iLength);
    }

    public void ClearVideoFrameBuf()
    {
        pVideoBuf.ClearFrameBuf();
    }

    public int GetAudioFrameFromBuf(byte[] pBuf,int iResOffset)
    {
        return pAudioBuf.GetFrameFromBuf(pBuf,iResOffset);
    }

    public boolean AddToAudioFrameBuf(byte[] pBuf,int iResOffset,int iLength)
    {
        return pAudioBuf.AddToFrameBuf(pBuf,iResOffset,iLength);
    }

    public void ClearAudioFrameBuf()
    {
        pAudioBuf.ClearFrameBuf();
    }


    /**
     * An append-and-drain buffer. iWritePosition is the count of pending bytes from index 0, and
     * it is changed under bLock.
     */
    class MyFrameBufClass{
        private final int iMaxBufSize = 100*1024;   //最大100K
        private int iWritePosition = 0;
        private byte[] pFrameBuf = new byte[iMaxBufSize];
        private byte[] bLock = new byte[0];

        MyFrameBufClass()
        {

        }

        public void ClearFrameBuf()
        {
            synchronized ( bLock ) {
                iWritePosition = 0;
            }
        }

        /**
         * Copies nothing and returns false unless the pending total stays below 102400 bytes. For
         * example, with 102000 bytes pending, adding 400 fails, because 102400 is not less than
         * iMaxBufSize.
         */
        public boolean AddToFrameBuf(byte[] pBuf,int iResOffset,int iLength)
        {
            boolean bResult = false;
            //没有溢出则添加
            if(iWritePosition+iLength< iMaxBufSize){
                bResult = true;
            }

            if(bResult){
                synchronized (bLock){
                    AlgorithmClass.CopyArray(pFrameBuf,iWritePosition,pBuf,iResOffset,iLength);
                    iWritePosition += iLength;
                }
            }
            return bResult;
        }

        /**
         * Copies every pending byte into pBuf starting at iResOffset, then empties the buffer, and
         * returns the count (0 when empty). pBuf needs room for up to 102399 bytes past
         * iResOffset.
         */
        public int GetFrameFromBuf(byte[] pBuf,int iResOffset)
        {
            int iResult = iWritePosition;
            if(iResult > 0){
                synchronized (bLock){
                    // The count is read again under the lock because an add may have landed after
                    // the unlocked check.
                    iResult = iWritePosition;
                    AlgorithmClass.CopyArray(pBuf,iResOffset,pFrameBuf,0,iWritePosition);
                    iWritePosition = 0;
                }
            }
            return iResult;
        }
    }

}
