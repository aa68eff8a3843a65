/*
 * A fixed ring of 500 preallocated PackageNode slots shared by all connections. Reader threads
 * copy complete packets in with AddPackageToQueue, and a consumer takes them in arrival order with
 * GetPackageFromQueue. Both methods lock the same object, and the write and read indices wrap to 0
 * at 500.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

public class PackageNodeQueue {
    private static PackageNodeQueue __pInstance = null;
    //队列
    private PackageNode[] pPackageQueue = null;
    //队列中数据包个数
    private int iPackageCount   = 0;
    //写指针
    private int iWritePtr       = 0;
    //读指针
    private int iReadPtr        = 0;
    //同步对象
    private byte[] lock = new byte[0];

    private PackageNodeQueue()
    {
        pPackageQueue = new PackageNode[AlgorithmClass.GetMaxPackageCount()];
        for(int iLoop=0;iLoop< AlgorithmClass.GetMaxPackageCount();iLoop++)
        {
            pPackageQueue[iLoop] = new PackageNode();
        }
    }

    public static PackageNodeQueue GetInstance()
    {
        if(null == __pInstance)
        {
            __pInstance = new PackageNodeQueue();
        }
        return __pInstance;
    }

    /**
     * When 500 packets are already pending, returns false and drops the packet. iBufLength must
     * not exceed the 2000-byte slot size.
     */
    public boolean AddPackageToQueue(int iConnectID, byte[] pBuf, int iBufLength)
    {
        boolean bResult = false;
        synchronized (lock){
            if(iPackageCount < AlgorithmClass.GetMaxPackageCount()){
                pPackageQueue[iWritePtr].iBufLength = iBufLength;
                pPackageQueue[iWritePtr].iConnectID = iConnectID;
                AlgorithmClass.CopyArray(pPackageQueue[iWritePtr].pBuf,pBuf,iBufLength);

                iWritePtr++;
                iPackageCount++;
                if(iWritePtr >= AlgorithmClass.GetMaxPackageCount()){
                    iWritePtr = 0;
                }
                bResult = true;
            }
            return bResult;
        }
    }

    /**
     * Returns the slot itself, not a copy, or null when the queue is empty. The slot becomes
     * writable again at once, so read its contents before the writer wraps around to it.
     */
    public PackageNode GetPackageFromQueue()
    {
        PackageNode pResult = null;
        synchronized (lock){
            if(iPackageCount > 0){
                pResult = pPackageQueue[iReadPtr];

                iPackageCount--;
                iReadPtr++;
                if(iReadPtr >= AlgorithmClass.GetMaxPackageCount()){
                    iReadPtr = 0;
                }
            }
            return pResult;
        }
    }
}
