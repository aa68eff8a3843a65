/*
 * Runs a client's TCP exchange with a control server and with a separate media transfer server,
 * each over its own ClientNetThread connection. Each request method fills the shared send buffer,
 * frames it with AlgorithmClass.MakePackage, sends it and blocks on an event. The event is
 * signalled by the dispatcher thread, which drains PackageNodeQueue and stores a matching reply in
 * pCurrentNode. Video and audio packets from the transfer connection go to FrameBufClass instead.
 * Init must run first so the dispatcher and heartbeat threads exist, and login sends a key request
 * before the login packet because that reply supplies the key and client ID.
 */
package com.telmevik.edward.phonetrafficmonitor.socket;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

public class ConnectCtrlClass {

	/**
	 * Single shared instance, created on the first GetInstance call.
	 */
	private static ConnectCtrlClass __pInstance = null;

	private static Cipher cipher;
	private static SecretKey secretKey;
	/**
	 * Loop condition for both worker threads: Init sets it before starting them and Uninit clears
	 * it.
	 */
	private static volatile boolean bThreadRunFlag = false;
	private ClientNetThread m_ConnectServer = new ClientNetThread(); 
	private ClientNetThread m_ConnectTransfer = new ClientNetThread();

	/**
	 * Eight-byte key from the 0xD0 reply; it is sent in the login packet and hashed together with
	 * the user name and password.
	 */
	private byte bKeyBuf [] =new byte[8];
	/**
	 * Server-assigned ID placed in most requests; both the key reply and the login reply overwrite
	 * it.
	 */
	private int iClientID = 0;
	private int iUserClass = 0;

	/**
	 * Reply slot written by DiffProtocol on the dispatcher thread and read by the waiting request
	 * method once the event fires; clearing it before each send keeps an older reply from counting
	 * as the answer.
	 */
	private PackageNode pCurrentNode = null;

	private MyEvent m_ServerMyEvent = new MyEvent();
	/**
	 * Command byte the server connection is waiting for; DiffProtocol forwards a server packet
	 * only when its byte 1 equals this.
	 */
	private byte g_ServerWaitProtocol = 0;

	private MyEvent m_TransferMyEvent = new MyEvent();


	/**
	 * Codec type from the low seven bits of the last accepted video packet; it keeps 0x80 until
	 * the first such packet arrives.
	 */
	private byte bFrameCodeType = (byte)0x80;
	private ProtocolDiffThread pProtocolThread = null;
	private ProtocolHeartThread pHeartThread = null;

	private YTControlThread pYTControlThread = null;
	private YTControlNode m_pYTControlNode = new YTControlNode();
	/**
	 * Arguments for the latest pan-tilt command, handed from YTControl to YTControlThread.
	 */
	class YTControlNode
	{
		int iVid = 0;
		byte bChildId = 0;
		byte bCommand = 0;
		byte bSpeed = 0;
	}

	private VideoCurrentPlayNode m_pCurrentPlayNode = new  VideoCurrentPlayNode();
	/**
	 * Last requested video session, which the heartbeat thread replays to reconnect; an IP or port
	 * of 0 means there is no session to restore.
	 */
	class VideoCurrentPlayNode
	{
		int iIPAddress;  //0 is not connected
		int iPort;
		int iVid = 0;
		byte bChildId = 0;
		byte bAudio = 0;
		byte bTalk = 0;
	}

	/**
	 * Separate buffer so a heartbeat built on the heartbeat thread does not overwrite a request
	 * being built in bSendBuf.
	 */
	private byte bSendHeartBuf [] =new byte[100]; 
	/**
	 * Shared request buffer, cleared and refilled by each request; the synchronized methods take
	 * turns using it.
	 */
	private byte bSendBuf [] = new byte[AlgorithmClass.GetDefaultBufferSize()];
	/**
	 * While true, incoming video frames are dropped until WaitFrameOk sees a frame with the
	 * expected start bytes.
	 */
	private boolean bIswaitIDRFlag = true;

	/**
	 * Set only after QuestVideo connects the transfer socket; QuestAudio refuses to send without
	 * it.
	 */
	boolean bIsConnectedToTransfer = false;


	
	public static ConnectCtrlClass GetInstance()
	{
		if(__pInstance == null)
		{
			__pInstance = new ConnectCtrlClass();
		}
		
		return __pInstance;
	}

	/**
	 * Encrypts the platform-default bytes of the text with the static cipher and key, printing the
	 * stack trace and returning null on a key, padding or block-size error.
	 */
	public static byte[] createEncryptor(String plainText)
	{
		byte[] encryptedData = null;

		try
		{

			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			encryptedData = cipher.doFinal(plainText.getBytes());

		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		return encryptedData;
	}

	/**
	 * Emits two lowercase hex digits per byte; masking with 0xFF keeps negative bytes from
	 * sign-extending, so {0x0A, (byte)0xFF} gives "0aff".
	 */
	public static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() < 2) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }
	
	/**
	 * Parses pairs of hex digits back into bytes, so "0aff" gives {10, -1}; an odd final character
	 * is ignored and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] convertHexString(String ss) {
		byte digest[] = new byte[ss.length() / 2];
		for (int i = 0; i < digest.length; i++) {
			String byteString = ss.substring(2 * i, 2 * i + 2);
			int byteValue = Integer.parseInt(byteString, 16);
			digest[i] = (byte) byteValue;
		}

		return digest;
	}

	public static  String encode(String plainStr)
	{
		return toHexString(createEncryptor(plainStr));
	}

	/**
	 * Zeroing the play node first stops the heartbeat from reconnecting a stale session, and the
	 * run flag is set before the threads start because their loops exit at once while it is false.
	 */
	public void  Init()
	{

		m_pCurrentPlayNode.iIPAddress = 0;
		m_pCurrentPlayNode.iPort = 0;

		bThreadRunFlag = true;		

		pProtocolThread = new ProtocolDiffThread();
		pProtocolThread.start();
		pHeartThread = new ProtocolHeartThread();
		pHeartThread.start();
	}

	/**
	 * Clearing the flag and interrupting makes both threads leave their loops, even from inside a
	 * sleep, through the InterruptedException path.
	 */
	public void Uninit()
	{
		bThreadRunFlag = false;
		pProtocolThread.interrupt();
		pHeartThread.interrupt();
		m_ConnectServer.DisconnectToServer();
		m_ConnectTransfer.DisconnectToServer();
	}

	/**
	 * Returns 0 only if the send succeeds, the event is signalled within iTimeOut milliseconds and
	 * a reply node was stored; otherwise it returns -1.
	 */
	private int SendTcpAndWaitToServer(byte[] pBuf, byte bType,int iLength,int iTimeOut)
	{
		int iResult = -1;

		pCurrentNode = null;

		// Replies are matched by the command byte at offset 1 of the framed packet, so the
		// expected byte is recorded and the event reset before sending, which keeps a fast reply
		// from being missed.
		g_ServerWaitProtocol = pBuf[1];
		m_ServerMyEvent.ResetEvent();
		if(m_ConnectServer.SendTcpData(pBuf, iLength))
		{
			if(m_ServerMyEvent.WaitForSingleObject(iTimeOut))
			{
				if(pCurrentNode != null)
				{
					iResult = 0;
				}
			}
		}

		return iResult;
	}

	/**
	 * No expected byte is recorded here, because DiffProtocol signals the transfer event only for
	 * 0x8F replies.
	 */
	private int SendTcpAndWaitToTransfer(byte[] pBuf, byte bType,int iLength,int iTimeOut)
	{
		int iResult = -1;

		pCurrentNode = null;

		m_TransferMyEvent.ResetEvent();
		if(m_ConnectTransfer.SendTcpData(pBuf, iLength))
		{
			if(m_TransferMyEvent.WaitForSingleObject(iTimeOut))
			{
				if(pCurrentNode != null)
				{
					iResult = 0;
				}
			}
		}

		return iResult;
	}	

	/**
	 * Sends command 0xD0 with the 4-byte client ID; the reply supplies the new client ID at offset
	 * 6 and the key at offsets 10 to 17.
	 */
	private boolean QuestKey()
	{
		boolean bResult = false;

		// Request payloads start at offset 6 in every packet built in this class.
		AlgorithmClass.SetIntValue(bSendBuf,6,iClientID);

		int iLength = AlgorithmClass.MakePackage(bSendBuf,(byte)0xD0, 4);

		pCurrentNode = null;
		if(SendTcpAndWaitToServer(bSendBuf,(byte)0xD0,iLength,2000) == 0 && pCurrentNode != null)
		{
			if(pCurrentNode.pBuf[1] == (byte)0xD0)
			{
				iClientID = AlgorithmClass.GetIntValue(pCurrentNode.pBuf, 6);
				AlgorithmClass.CopyArray(bKeyBuf, 0, pCurrentNode.pBuf, 10, 8);
				pCurrentNode = null;
				bResult = true;
			}
		}

		return bResult;
	}

	/**
	 * Builds a 24-byte block of name (0-7), key (8-15) and password (16-23), hashes it with MD5,
	 * and sends client ID, user class, name, key and the 16-byte digest, 40 payload bytes in all,
	 * without the password itself. The reply's byte 14 is returned as a signed status, or -1 if no
	 * matching reply arrives.
	 */
	private int UserLogin(String strUserName,String strUserPass)
	{
		int iResult = -1;
		AlgorithmClass.MemSet(bSendBuf, (byte)0,AlgorithmClass.GetDefaultBufferSize());
		byte  bSendKeybuf [] =new byte[24];
		AlgorithmClass.MemSet(bSendKeybuf, (byte)0, 24);
		AlgorithmClass.CopyString(bSendKeybuf,0, strUserName, 8);	
		AlgorithmClass.CopyArray(bSendKeybuf,8,bKeyBuf,0,8);

		AlgorithmClass.CopyString(bSendKeybuf,16, strUserPass, 8);

		bSendKeybuf = AlgorithmClass.GetMD5(bSendKeybuf,bSendKeybuf);

		int iBufLength = 0;		

		AlgorithmClass.SetIntValue(bSendBuf,6,iClientID);
		iBufLength += 4;
		AlgorithmClass.SetIntValue(bSendBuf,10,iUserClass);
		iBufLength += 4;
		AlgorithmClass.CopyString(bSendBuf,14, strUserName, 8);
		iBufLength += 8;
		AlgorithmClass.CopyArray(bSendBuf, 22, bKeyBuf, 0, 8);
		iBufLength += 8;
		AlgorithmClass.CopyArray(bSendBuf, 30, bSendKeybuf, 0, 16);
		iBufLength += 16;

		iBufLength = AlgorithmClass.MakePackage(bSendBuf,(byte)0x80, iBufLength);

		if(SendTcpAndWaitToServer(bSendBuf,(byte)0x80,iBufLength,2000) == 0 && pCurrentNode != null)
		{
			if(pCurrentNode.pBuf[1] == (byte)0x80)
			{
				iClientID = AlgorithmClass.GetIntValue(pCurrentNode.pBuf, 6);
				iUserClass = AlgorithmClass.GetIntValue(pCurrentNode.pBuf, 10);
				iResult = pCurrentNode.pBuf[14];
				pCurrentNode = null;
			}
		}
		return iResult;
	}

	/**
	 * Command 0x81 with a 32-byte payload: client ID, user class, the fixed words 2, 0, 2 at 14 to
	 * 19, then old and new passwords in 9 bytes each. Any 0x81 reply counts as success.
	 */
	private int SendModifyPass(String strOldPass, String strNewPass)
	{
		int iResult = -1;
		AlgorithmClass.MemSet(bSendBuf, (byte)0, AlgorithmClass.GetDefaultBufferSize());

		int iBufLength = 0;

		AlgorithmClass.SetIntValue(bSendBuf,6,iClientID);
		iBufLength += 4;
		AlgorithmClass.SetIntValue(bSendBuf,10,iUserClass);
		iBufLength += 4;
		AlgorithmClass.SetWordValue(bSendBuf,14,(short)2);
		iBufLength += 2;
		AlgorithmClass.SetWordValue(bSendBuf,16,(short)0);
		iBufLength += 2;
		AlgorithmClass.SetWordValue(bSendBuf,18,(short)2);
		iBufLength += 2;
		AlgorithmClass.CopyString(bSendBuf,20, strOldPass, 9);
		iBufLength += 9;
		AlgorithmClass.CopyString(bSendBuf,29, strNewPass, 9);
		iBufLength += 9;

		iBufLength = AlgorithmClass.MakePackage(bSendBuf, (byte)0x81, iBufLength);

		if(SendTcpAndWaitToServer(bSendBuf,(byte)0x81,iBufLength,2000) == 0 && pCurrentNode != null)
		{
			if(pCurrentNode.pBuf[1] == (byte)0x81)
			{
				iResult = 0;
				pCurrentNode = null;
			}
		}

		return iResult;
	}

	/**
	 * Connects, then requests the key, then logs in; a failed connect or key request returns -1
	 * without trying the login step.
	 */
	public synchronized int UserLogin(String strIp, int iPort,String strUserName,String strUserPass)
	{
		int iResult = -1;

		if(m_ConnectServer != null)
		{
			if(m_ConnectServer.ConnectToServer(strIp, iPort) != -1)
			{
				if(QuestKey())
				{
					iResult = UserLogin(strUserName,strUserPass);
				}
			}
		}

		return iResult;
	}

	/**
	 * Does not check for an open connection; a failed send or missing reply yields -1 from the
	 * wait.
	 */
	public synchronized int SetPassword(String strOldPass, String strNewPass)
	{
		int iResult = -1;

		if(m_ConnectServer != null)
		{
			iResult = SendModifyPass(strOldPass, strNewPass);
		}

		return iResult;
	}

	/**
	 * Sends 16-bit IDs after the client ID and, on a 0x8B reply, copies the reply from offset 10
	 * into pResultBuf. It returns false without copying when pResultBuf is shorter than that data.
	 */
	public synchronized boolean GetNodeIsOnline(int [] iVid,byte [] pResultBuf)
	{
		boolean bResult = false;

		AlgorithmClass.MemSet(bSendBuf, (byte)0, AlgorithmClass.GetDefaultBufferSize());

		int iBufLength = 0;

		AlgorithmClass.SetIntValue(bSendBuf,6,iClientID);
		iBufLength += 4;

		for(int iLoop = 0; iLoop < iVid.length; iLoop++)
		{	
			// Stops adding IDs once the write offset reaches buffer size minus 6; with a 100-byte
			// buffer, offsets 10 to 92 pass, so at most 42 IDs are sent.
			if((10 + iLoop * 2) >= (AlgorithmClass.GetDefaultBufferSize() - 6))
			{
				break;
			}
			// Only the low 16 bits of each ID are sent.
			AlgorithmClass.SetWordValue(bSendBuf,10 + iLoop * 2, (short)(iVid[iLoop] & 0x0FFFF));
			iBufLength += 2;
		}

		iBufLength = AlgorithmClass.MakePackage(bSendBuf, (byte)0x8B, iBufLength);

		if(SendTcpAndWaitToServer(bSendBuf,(byte)0x8B,iBufLength,2000) == 0 && pCurrentNode != null)
		{
			if(pCurrentNode.pBuf[1] == (byte)0x8B)
			{
				if(pResultBuf.length >= (pCurrentNode.iBufLength - 10))
					bResult  = true;
				else
					bResult  = false;

				if(bResult)
				{
					AlgorithmClass.CopyArray(pResultBuf, 0, pCurrentNode.pBuf,
							10,pCurrentNode.iBufLength - 10);	
				}
				pCurrentNode = null;
			}
		}

		return bResult;		
	}

	/**
	 * Downloads paged data. It starts assuming one page, and each reply carries its page number at
	 * 16, the page total at 18 and data from offset 20. It returns the total bytes written, -2
	 * when the next page would not fit, or -3 when a page gets no reply; pages already copied stay
	 * in pBuf on an error.
	 */
	public synchronized int QuestXml(byte[] pBuf,int iBufLength)
	{
		int iResult = -1;
		short iCurrentPackageID = 0;
		short iTotalPackageID = 1;

		AlgorithmClass.MemSet(bSendBuf, (byte)0, AlgorithmClass.GetDefaultBufferSize());

		int iSendBufLength = 0;
		int iWriteLength = 0;


		for(iCurrentPackageID = 0; iCurrentPackageID < iTotalPackageID ; iCurrentPackageID ++)
		{
			iSendBufLength = 0;

			AlgorithmClass.SetIntValue(bSendBuf,6,iClientID);
			iSendBufLength += 4;
			AlgorithmClass.SetIntValue(bSendBuf,10,AlgorithmClass.GetDefaultDBID());
			iSendBufLength += 4;
			AlgorithmClass.SetWordValue(bSendBuf,14,(short)32);
			iSendBufLength += 2;
			AlgorithmClass.SetWordValue(bSendBuf,16,(short)0);
			iSendBufLength += 2;
			AlgorithmClass.SetWordValue(bSendBuf,18,iTotalPackageID);
			iSendBufLength += 2;
			AlgorithmClass.SetWordValue(bSendBuf,20,iCurrentPackageID);
			iSendBufLength += 2;

			iSendBufLength = AlgorithmClass.MakePackage(bSendBuf, (byte)0x81, iSendBufLength);

			if(SendTcpAndWaitToServer(bSendBuf,(byte)0x81,iSendBufLength,4000) == 0 && pCurrentNode != null
					&& pCurrentNode.pBuf[1] == (byte)0x81)
			{
				// Taking the server's page number means the loop increment requests the page after
				// it: a reply of page 0 of 3 leads to requests for pages 1 and 2.
				iCurrentPackageID = AlgorithmClass.GetWordValue(pCurrentNode.pBuf, 16);
				iTotalPackageID  = AlgorithmClass.GetWordValue(pCurrentNode.pBuf, 18);
				// The strict comparison needs a spare byte: with iBufLength 100, at most 99 bytes
				// are accepted.
				if((pCurrentNode.iBufLength - 20 +iWriteLength) < iBufLength)
				{
					AlgorithmClass.CopyArray(pBuf, iWriteLength, 
							pCurrentNode.pBuf, 20 ,pCurrentNode.iBufLength - 20);

					iWriteLength += (pCurrentNode.iBufLength - 20);
					iResult = iWriteLength;	
				}
				else
				{
					iResult = -2;
					break;
				}

				pCurrentNode = null;
			}
			else
			{
				iResult = -3;
				break;
			}
		}

		return iResult;
	}

	/**
	 * Command 32 carrying the device ID, client ID and four alert bytes, 10 payload bytes; it
	 * returns 0 on a matching reply.
	 */
	public synchronized int AlarmDefence(int iVid,byte bAlert1,byte bAlert2,byte bAlert3,byte bAlert4)
	{
		int iResult = -1;

		AlgorithmClass.MemSet(bSendBuf, (byte)0, AlgorithmClass.GetDefaultBufferSize());

		int iSendBufLength = 0;

		AlgorithmClass.SetIntValue(bSendBuf,6,iVid);
		iSendBufLength += 4;
		AlgorithmClass.SetIntValue(bSendBuf,10,iClientID);
		iSendBufLength += 4;
		bSendBuf[14] = bAlert1;
		iSendBufLength += 1;
		bSendBuf[15] = bAlert2;
		iSendBufLength += 1;
		bSendBuf[16] = bAlert3;
		iSendBufLength += 1;
		bSendBuf[17] = bAlert4;
		iSendBufLength += 1;		

		iSendBufLength = AlgorithmClass.MakePackage(bSendBuf, (byte)32, iSendBufLength);

		if(SendTcpAndWaitToServer(bSendBuf,(byte)32,iSendBufLength,2000) == 0 && pCurrentNode != null)
		{
			if(pCurrentNode.pBuf[1] == (byte)32)
			{
				iResult = 0;
			}
		}

		return iResult;
	}

	/**
	 * Command 0x83 with an 11-byte payload. On a matching reply it sets iResult 0, the IP read
	 * from offset 15 with its byte order reversed, and the fixed port 22615.
	 */
	public synchronized VedioNode QuestVideoTransfer(int iVid,byte bChildId,byte bType)
	{
		VedioNode pResult = new VedioNode();

		AlgorithmClass.MemSet(bSendBuf, (byte)0, AlgorithmClass.GetDefaultBufferSize());

		int iSendBufLength = 0;

		AlgorithmClass.SetIntValue(bSendBuf,6,iVid);
		iSendBufLength += 4;
		AlgorithmClass.SetIntValue(bSendBuf,10,iClientID);
		iSendBufLength += 4;
		bSendBuf[14] = bChildId;
		iSendBufLength += 1;
		bSendBuf[15] = bType;
		iSendBufLength += 1;
		bSendBuf[16] = 0;
		iSendBufLength += 1;

		iSendBufLength = AlgorithmClass.MakePackage(bSendBuf, (byte)0x83, iSendBufLength);

		if(SendTcpAndWaitToServer(bSendBuf,(byte)0x83,iSendBufLength,2000) == 0 && pCurrentNode != null)
		{
			if(pCurrentNode.pBuf[1] == (byte)0x83)
			{
				pResult.iResult = 0;
				pResult.iIp = AlgorithmClass.ReverseIntValue(AlgorithmClass.GetIntValue(pCurrentNode.pBuf, 15));
				pResult.iPort = 22615;
				pCurrentNode = null;
			}
		}

		return pResult;
	}

	/**
	 * Resends the same 0x8F request as QuestVideo over the already connected transfer socket, so
	 * audio or talk can change without reconnecting.
	 */
	public synchronized int QuestAudio(int iVid,byte bChildId,byte bType,byte bAudio,byte bTalk)
	{
		int iResult = -1;

		if(m_ConnectTransfer != null && bIsConnectedToTransfer)
		{
			AlgorithmClass.MemSet(bSendBuf, (byte)0, AlgorithmClass.GetDefaultBufferSize());

			int iSendBufLength = 0;

			AlgorithmClass.SetIntValue(bSendBuf,6,iClientID);
			iSendBufLength += 4;
			AlgorithmClass.SetIntValue(bSendBuf,10,iVid);
			iSendBufLength += 4;
			bSendBuf[14] = bChildId;
			iSendBufLength += 1;
			bSendBuf[15] = bType;
			iSendBufLength += 1;
			bSendBuf[16] = bAudio;
			iSendBufLength += 1;  
			bSendBuf[17] = bTalk;
			iSendBufLength += 1;
			bSendBuf[18] = 3;
			iSendBufLength += 1;  

			iSendBufLength = AlgorithmClass.MakePackage(bSendBuf, (byte)0x8F, iSendBufLength);

			if(SendTcpAndWaitToTransfer(bSendBuf,(byte)0x8F,iSendBufLength,2000) == 0 && pCurrentNode != null)
			{
				if(pCurrentNode.pBuf[1] == (byte)0x8F)
				{
					// Video decoding restarts at the next frame with the expected start bytes
					// after the stream changes.
					SetWaitIDRFrame(true);
					iResult = 0;
				}
			}

		}

		return iResult;
	}

	/**
	 * Clears the connected flag, connects to the transfer server and records the session before
	 * sending 0x8F, so the heartbeat thread can replay the session even if this request gets no
	 * reply.
	 */
	public synchronized int QuestVideo(int iIp,int iPort,int iVid,byte bChildId,byte bType,byte bAudio,byte bTalk)
	{
		int iResult = -1;

		bIsConnectedToTransfer = false;

		if(m_ConnectTransfer != null)
		{
			if(m_ConnectTransfer.ConnectToServer(iIp, iPort) != -1)
			{
				bIsConnectedToTransfer = true;

				m_pCurrentPlayNode.iIPAddress = iIp;
				m_pCurrentPlayNode.bChildId = bChildId;
				m_pCurrentPlayNode.iVid = iVid;
				m_pCurrentPlayNode.iPort = iPort;
				m_pCurrentPlayNode.bAudio = bAudio;
				m_pCurrentPlayNode.bTalk = bTalk;

				AlgorithmClass.MemSet(bSendBuf, (byte)0, AlgorithmClass.GetDefaultBufferSize());

				int iSendBufLength = 0;

				AlgorithmClass.SetIntValue(bSendBuf,6,iClientID);
				iSendBufLength += 4;
				AlgorithmClass.SetIntValue(bSendBuf,10,iVid);
				iSendBufLength += 4;
				bSendBuf[14] = bChildId;
				iSendBufLength += 1;
				bSendBuf[15] = bType;
				iSendBufLength += 1;
				bSendBuf[16] = bAudio;
				iSendBufLength += 1;  
				bSendBuf[17] = bTalk;
				iSendBufLength += 1;
				// Byte 18 is always 3, in this request and in QuestAudio.
				bSendBuf[18] = 3;
				iSendBufLength += 1;  

				iSendBufLength = AlgorithmClass.MakePackage(bSendBuf, (byte)0x8F, iSendBufLength);

				if(SendTcpAndWaitToTransfer(bSendBuf,(byte)0x8F,iSendBufLength,2000) == 0 && pCurrentNode != null)
				{
					if(pCurrentNode.pBuf[1] == (byte)0x8F)
					{
						SetWaitIDRFrame(true);
						iResult = 0;
					}
				}
			}
		}

		return iResult;
	}

	/**
	 * Not synchronized and uses its own 187-byte buffer, so it can run alongside a request. Each
	 * chunk goes out as command 56, and the result is true if any chunk was sent; zero-length
	 * input sends nothing and returns false.
	 */
	public boolean DoTalk(int iVid,byte bChildId,byte [] pBuf,int iLength)
	{
		int iPos = 0;
		int iSendBufLength = 0;
		int iChunkLength;

		byte [] sendBuf = new byte[187];

		boolean bResult = false;

		// send the talk data in chunks of at most 160 bytes
		while(iPos < iLength)
		{
			iSendBufLength = 0;	

			AlgorithmClass.SetIntValue(sendBuf,6,iVid);
			iSendBufLength += 4;
			AlgorithmClass.SetIntValue(sendBuf,10,bChildId);
			iSendBufLength += 1;
			sendBuf[11] = 0;
			sendBuf[12] = 0;
			sendBuf[13] = (byte)0xF3;
			sendBuf[14] = (byte)0x7F;
			sendBuf[15] = (byte)0x80;
			sendBuf[16] = 6;

			sendBuf[17] = 0;//frame rate
			sendBuf[18] = 1;//talk type

			sendBuf[19] = 0x50;
			sendBuf[20] = 0x50;//version

			iSendBufLength += 10;

			// Chunks are cut at 160 bytes, so 400 bytes go out as 160, 160 and 80; 23 plus 160
			// still fits the 187-byte buffer.
			if((iLength - iPos) > 160)
			{
				iChunkLength = 160;
			}
			else
			{
				iChunkLength = iLength - iPos;
			}
			AlgorithmClass.SetIntValue(sendBuf, 21, iChunkLength);
			iSendBufLength += 2;
			AlgorithmClass.CopyArray(sendBuf, 23, pBuf, iPos, iChunkLength);
			iSendBufLength += iChunkLength;
			iPos += iChunkLength;

			iSendBufLength = AlgorithmClass.MakePackage(sendBuf, (byte)56, iSendBufLength);
			if(m_ConnectTransfer != null)
			{
				if(m_ConnectTransfer.SendTcpData(sendBuf, iSendBufLength))
				{
					bResult = true;
				}			
			}
		}		

		return bResult;
	}	

	/**
	 * Interrupting the previous movement thread drops its pending stop step, so only the newest
	 * command runs and is stopped. The speed is fixed at 0x3F, and the method always returns
	 * false.
	 */
	public boolean YTControl(int iVid,byte bChildId,byte bCommand,byte bSpeed )
	{
		boolean bResult = false;

		m_pYTControlNode.iVid = iVid;
		m_pYTControlNode.bChildId = bChildId;
		m_pYTControlNode.bCommand = bCommand;
		m_pYTControlNode.bSpeed = 0x3F;

		if(pYTControlThread != null)
		{
			pYTControlThread.interrupt();	
		}

		pYTControlThread = new YTControlThread();
		pYTControlThread.start();

		return bResult;
	}
	/**
	 * Sends the command, waits 500 ms, then sends the stop command, giving each pan-tilt request a
	 * half-second movement.
	 */
	class YTControlThread extends Thread
	{
		@Override
		public void run() 
		{
			MYYTControl(m_pYTControlNode.iVid,m_pYTControlNode.bChildId,m_pYTControlNode.bCommand,m_pYTControlNode.bSpeed);

			try
			{	
				Thread.sleep(500);
			} 
			catch (InterruptedException e)
			{
				// a newer command has replaced this one, and its own thread stops it
				e.printStackTrace();
				return;
			}

			// command 19 stops the movement
			MYYTControl(m_pYTControlNode.iVid,m_pYTControlNode.bChildId,(byte)19,m_pYTControlNode.bSpeed);
			// Clears the reference so the next YTControl call has no finished thread to interrupt.
			pYTControlThread = null;

		}		
	}

	/**
	 * Command 0x85 with device ID, client ID, child ID, command and two bytes fixed at 63; returns
	 * reply byte 14, or 0 when no matching reply arrives.
	 */
	public synchronized byte MYYTControl(int iVid,byte bChildId,byte bCommand,byte bSpeed)
	{
		byte bResult = 0;

		AlgorithmClass.MemSet(bSendBuf, (byte)0, AlgorithmClass.GetDefaultBufferSize());

		int iSendBufLength = 0;

		AlgorithmClass.SetIntValue(bSendBuf,6,iVid);
		iSendBufLength += 4;
		AlgorithmClass.SetIntValue(bSendBuf,10,iClientID);
		iSendBufLength += 4;
		bSendBuf[14] = bChildId;
		iSendBufLength += 1;
		bSendBuf[15] = bCommand;
		iSendBufLength += 1;
		bSendBuf[16] = 63;
		iSendBufLength += 1;
		bSendBuf[17] = 63;
		iSendBufLength += 1;  


		iSendBufLength = AlgorithmClass.MakePackage(bSendBuf, (byte)0x85, iSendBufLength);


		if(SendTcpAndWaitToServer(bSendBuf,(byte)0x85,iSendBufLength,2000) == 0 && pCurrentNode != null)
		{
			if(pCurrentNode.pBuf[1] == (byte)0x85)
			{
				bResult = pCurrentNode.pBuf[14];
			}
		}

		return bResult;
	}


	/**
	 * Zeroing the session stops the heartbeat thread from reconnecting, and setting the wait flag
	 * makes the next stream begin at a start frame.
	 */
	public boolean DisconnectTransferVideo()
	{
		boolean bResult = m_ConnectTransfer != null;

		m_ConnectTransfer.DisconnectToServer();

		m_pCurrentPlayNode.iIPAddress = 0;
		m_pCurrentPlayNode.iPort = 0;	

		SetWaitIDRFrame(true);

		return bResult;
	}

	public byte GetFrameType()
	{
		return bFrameCodeType;
	}

	private void SetWaitIDRFrame(boolean bFlag)
	{
		bIswaitIDRFlag = bFlag;
	}

	// waits for a frame starting with 00 00 00 01 67 42 before passing frames on
	private boolean WaitFrameOk(byte [] pBuf,int iOffset,int iLength)
	{
		// Once a matching frame clears the flag, every later frame passes until
		// SetWaitIDRFrame(true) sets it again; frames shorter than six bytes are dropped while
		// waiting.
		boolean bResult = false;

		if(bIswaitIDRFlag)
		{
			if(iLength >= 6)
			{
				bIswaitIDRFlag = 0 == pBuf[iOffset + 0] && 0 == pBuf[iOffset + 1] &&
						0 == pBuf[iOffset + 2] && 1 == pBuf[iOffset + 3] && 
						0x67 == pBuf[iOffset + 4] &&  0x42 == pBuf[iOffset + 5] ? false : true; 
			}

			if(bIswaitIDRFlag)
			{
				bResult = false;
			}
			else
			{
				bResult = true;
			}
		}
		else
		{
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Routes each packet by connection ID and refreshes that connection's idle time. On the server
	 * link a packet is forwarded only if it matches the awaited command. On the transfer link 0x8F
	 * wakes the waiter, 56 is audio and 57 is video.
	 */
	private void DiffProtocol(PackageNode pNode)
	{
		int iWritePosition = 0;
		int iFrameLength = 0;
		byte bFrameType = 0;
		if(pNode != null)
		{
			if(pNode.iConnectID == m_ConnectServer.GetCurrentClientNetID())
			{
				m_ConnectServer.SetIdleTime(System.currentTimeMillis());
				if(pNode.pBuf[1] == g_ServerWaitProtocol)
				{
					pCurrentNode = pNode;
					m_ServerMyEvent.SetEvent();
				}
			}
			else if(pNode.iConnectID == m_ConnectTransfer.GetCurrentClientNetID())
			{
				m_ConnectTransfer.SetIdleTime(System.currentTimeMillis());
				if(pNode.pBuf[1] == (byte)0x8F)
				{
					pCurrentNode = pNode;
					m_TransferMyEvent.SetEvent();
				}
				else if(pNode.pBuf[1] == (byte)56)//audio
				{
					// With a 6-byte header this puts the 0x50 marker at 20 and the length word at
					// 21-22. The length must exceed 4 and equal the remaining bytes, and its first
					// 4 bytes are skipped, so audio starts at 27.
					iWritePosition = AlgorithmClass.GetDefaultProtocolHeadLength() + 4 + 1 + 2 + 2 + 5;
					if(pNode.iBufLength >= iWritePosition + 3 && pNode.pBuf[iWritePosition] == (byte)0x50)
					{
						iWritePosition ++;

						iFrameLength = AlgorithmClass.GetWordValue(pNode.pBuf, iWritePosition);
						iWritePosition += 2;
						if(iFrameLength > 4 && iFrameLength == (pNode.iBufLength - iWritePosition))
						{
							iWritePosition += 4;
							FrameBufClass.GetInstance().AddToAudioFrameBuf(pNode.pBuf, iWritePosition, 
									pNode.iBufLength - iWritePosition);
						}
					}
				}
				else if(pNode.pBuf[1] == (byte)57 && pNode.iBufLength > 20
						&& pNode.iBufLength >= AlgorithmClass.GetDefaultProtocolHeadLength() + 4 + 1 + 2 + 2 + 5 + 1 + 2)//video
				{
					// Byte 20 holds the frame type: the low seven bits are the codec (only values
					// under 10 are taken) and the high bit marks a short head with 4 extra bytes
					// to skip.
					bFrameType = pNode.pBuf[20];

					if((bFrameType & 0x7F) < 10)
					{
						bFrameCodeType = (byte) (bFrameType & 0x7F);

						iWritePosition = AlgorithmClass.GetDefaultProtocolHeadLength() + 4 + 1 + 2 + 2 + 5 + 1;

						iFrameLength = AlgorithmClass.GetWordValue(pNode.pBuf, iWritePosition);
						iWritePosition +=2;

						// A length word that disagrees with the bytes actually received drops the
						// frame.
						if(iFrameLength == (pNode.iBufLength - iWritePosition))
						{
							if((bFrameType & 0x80) != 0)//short head 
							{
								iWritePosition += 4;
							}

							if(iWritePosition <= pNode.iBufLength
									&& WaitFrameOk(pNode.pBuf, iWritePosition, pNode.iBufLength - iWritePosition))
							{
								if(!FrameBufClass.GetInstance().AddToVideoFrameBuf(pNode.pBuf,
										iWritePosition, pNode.iBufLength - iWritePosition))
								{
									// If the frame buffer rejects a frame, later frames are held
									// back until the next start frame so decoding resumes cleanly.
									SetWaitIDRFrame(true);
								}
							}
						}
						else
						{
							System.out.println("Frame Length Error");
						}
					}
				}
			}
		}	
	}

	/**
	 * Polls the queue, sleeping 10 ms when it is empty, and exits when the run flag clears or it
	 * is interrupted.
	 */
	class ProtocolDiffThread extends Thread
	{
		@Override
		public void run() 
		{
			PackageNode pNode = null;

			while(bThreadRunFlag)
			{
				try 
				{	
					pNode = PackageNodeQueue.GetInstance().GetPackageFromQueue(); 
					if(pNode != null)
					{
						DiffProtocol(pNode);					
					}
					else
					{
						Thread.sleep(10);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					break;
				}
			}

			System.out.println("Protocol thread over");
		}
	}

	/**
	 * Counts 100 ms ticks in a 4-second cycle. At tick 20 it reconnects the video session if the
	 * transfer link has been idle over 30 s, and at tick 40 it sends a heartbeat and starts a new
	 * cycle.
	 */
	class ProtocolHeartThread extends Thread
	{
		@Override
		public void run() 
		{
			int iSeconds = 0;
			while(bThreadRunFlag)
			{
				try
				{
					Thread.sleep(100);

					iSeconds++;

					if(iSeconds == 20)
					{
						if((System.currentTimeMillis() - m_ConnectTransfer.GetIdleTime()) > 30000)//30 s
						{
							if(m_pCurrentPlayNode.iIPAddress != 0 && m_pCurrentPlayNode.iPort != 0)
							{
								m_ConnectTransfer.DisconnectToServer();
								// Replays the stored session with type 0, which reconnects the
								// socket and re-sends the 0x8F request.
								QuestVideo(m_pCurrentPlayNode.iIPAddress, m_pCurrentPlayNode.iPort, m_pCurrentPlayNode.iVid, m_pCurrentPlayNode.bChildId, (byte)0, m_pCurrentPlayNode.bAudio, m_pCurrentPlayNode.bTalk);//lost connected
							}
						}
					}

					if(iSeconds == 40)
					{
						iSeconds = 0;
						SendHeartToServer();
					}	
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					break;
				}
					
			}

			System.out.println("Heart thread over");
		}
	}

	/**
	 * Command 0x82 with the client ID and one zero byte, sent without waiting for a reply and
	 * built in its own buffer.
	 */
	private void SendHeartToServer()
	{
		int iSendHeartBufLength = 0;

		AlgorithmClass.SetIntValue(bSendHeartBuf,6,iClientID);
		iSendHeartBufLength += 4;
		bSendHeartBuf[10] = 0;
		iSendHeartBufLength += 1;

		iSendHeartBufLength = AlgorithmClass.MakePackage(bSendHeartBuf, (byte)0x82, iSendHeartBufLength);

		m_ConnectServer.SendTcpData(bSendHeartBuf, iSendHeartBufLength);
	}
}
