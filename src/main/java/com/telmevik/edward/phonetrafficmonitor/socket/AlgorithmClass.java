/*
 * Static helpers for a little-endian binary protocol. They pack and unpack 16- and 32-bit values
 * at byte offsets, convert dotted IPv4 strings to and from ints, copy and fill byte arrays, take
 * an MD5 digest and write a packet header. MakePackage writes a 6-byte header whose length field
 * at offset 2 is what a receiver reads back with GetIntValue to learn the total packet size. The
 * constants set the receive buffer size, the packet queue depth and the header length used by the
 * socket classes.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

import java.security.MessageDigest;

public class AlgorithmClass {
    //默认的云台转动速度
    private static final byte bDefaultYTSpeed = 0x30;
    //网络接收缓冲区大小
    private static final int iMaxBufferLength = 2000;
    //数据包队列 最大数据包个数
    private static final int iMaxPackageCount = 500;
    //数据包头长度
    private static final int iProtocolHeadLength = 6;
    //默认的DB连接ID
    private static final int iDefaultDBID = 0x7750000;




    public static byte GetDefaultYTSpeed()
    {
        return bDefaultYTSpeed;
    }

    public static int GetMaxPackageCount()
    {
        return iMaxPackageCount;
    }

    public static int GetDefaultProtocolHeadLength()
    {
        return iProtocolHeadLength;
    }

    public static int GetDefaultDBID()
    {
        return iDefaultDBID;
    }

    public static int GetDefaultBufferSize()
    {
        return iMaxBufferLength;
    }

    /**
     * The result is a new 16-byte digest of all of pRes, and pDes is never filled. Callers must
     * use the return value; pDes comes back unchanged only if the MD5 lookup throws, since that
     * exception is swallowed.
     */
    public static byte[] GetMD5(byte[] pDes,byte[] pRes)
    {
        try{
            MessageDigest md5=MessageDigest.getInstance("MD5");
            md5.update(pRes);
            pDes=md5.digest();
        }catch(Exception e){

        }
        return pDes;
    }

    public static int IpToInt(String addr)  {
        String[] addrArray = addr.split("\\.");
        int num = 0;
        for (int iLoop=0;iLoop<addrArray.length;iLoop++){
            int power = 3-iLoop;
            num += (long)((Integer.parseInt(addrArray[iLoop])%256 * Math.pow(256,power)));
        }
        return num;
    }


    public static String IntToIp(int iIp)
    {
        return ((iIp>>24)&0xFF) + "." +
                ((iIp>>16)&0xFF) + "." +
                ((iIp>>8)&0xFF) + "." +
                (iIp&0xFF);
    }

    /**
     * Little-endian read: bytes 10 00 00 00 at iOffset give 16. Bytes iOffset through iOffset+3
     * must lie inside pBuf.
     */
    public static int GetIntValue(byte[] pBuf,int iOffset)
    {
        return (pBuf[iOffset]&0xFF) +
                ((pBuf[iOffset+1]&0xFF)<<8) +
                ((pBuf[iOffset+2]&0xFF)<<16) +
                ((pBuf[iOffset+3]&0xFF)<<24) ;
    }

    /**
     * Swaps byte order, so 0x11223344 becomes 0x44332211. Masking after each shift keeps the sign
     * bits of >>24 out of the low byte.
     */
    public static int ReverseIntValue(int iValues)
    {
        int iResult = 0;

        iResult+=((iValues<<24)&0xFF000000);
        iResult+=((iValues<<8)&0x00FF0000);
        iResult+=((iValues>>8)&0x0000FF00);
        iResult+=((iValues>>24)&0x000000FF);

        return iResult;
    }

    /**
     * Little-endian write, the exact inverse of GetIntValue. 16 is stored as 10 00 00 00.
     */
    public static void SetIntValue(byte[] pBuf,int iOffset,int iValues)
    {
        pBuf[iOffset] = (byte)(iValues&0xFF);
        pBuf[iOffset+1] = (byte)((iValues&0xFF00)>>8);
        pBuf[iOffset+2] = (byte)((iValues&0xFF0000)>>16);
        pBuf[iOffset+3] = (byte)((iValues&0xFF000000)>>24);
    }

    public static void SetWordValue(byte[] pBuf,int iOffset,short shValue)
    {
        pBuf[iOffset] = (byte)(shValue&0xFF);
        pBuf[iOffset+1] = (byte)((shValue&0xFF00)>>8);
    }

    /**
     * Low byte first, as SetWordValue writes it. The cast to short makes values above 0x7FFF come
     * back negative, so mask with 0xFFFF for an unsigned reading.
     */
    public static short GetWordValue(byte[] pBuf,int iOffset)
    {
        short shResult = 0;
        shResult = (short)(((pBuf[iOffset+1]&0xFF)<<8)&0xFF00);
        shResult = (short)(shResult + (pBuf[iOffset]&0xFF));
        return shResult;
    }

    public static void CopyArray(byte[] pDes,byte[] pRes,int iLength)
    {
        System.arraycopy(pRes,0,pDes,0,iLength);
    }

    public static void CopyArray(byte[] pDes,int iDesOffset,byte[] pRes,int iResOffset,int iLength)
    {
        System.arraycopy(pRes,iResOffset,pDes,iDesOffset,iLength);
    }

    /**
     * Copies bytes of the default-charset encoding until either iLength or strRes.length()
     * characters is reached. Destination bytes past the end of the string are left as they were,
     * not zeroed, so clear the field first (for example with MemSet) if padding matters.
     */
    public static void CopyString(byte[] pDes,int iDesOffset,String strRes,int iLength)
    {
        for(int iLoop=0;iLoop<iLength;iLoop++)
        {
            if(iLoop<strRes.length())
            {
                pDes[iDesOffset+iLoop] = strRes.getBytes()[iLoop];
            }
        }
    }

    /**
     * Fills from index 0 only; there is no offset parameter.
     */
    public static void MemSet(byte[] pDes,byte bValue,int iLength)
    {
        for(int iLoop=0;iLoop<iLength;iLoop++)
        {
            pDes[iLoop] = bValue;
        }
    }



    /**
     * Header layout: byte 0 is 0xFF, byte 1 is the protocol type, and bytes 2 to 5 hold the total
     * length including the 6-byte header. For example, a 10-byte payload stores and returns 16.
     * The payload belongs at offset 6, and the returned value is the byte count to send.
     */
    public static int MakePackage(byte[] pBuf, byte bProtocolType, int iLength)
    {
        int iResult = iLength + GetDefaultProtocolHeadLength();

        pBuf[0] = (byte)0xFF;
        pBuf[1] = bProtocolType;
        SetIntValue(pBuf,2,iResult);

        return iResult;
    }




}
