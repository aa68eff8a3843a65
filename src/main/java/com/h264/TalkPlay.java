/*
 * Records microphone audio at 8 kHz mono 16-bit, encodes it to G.711 u-law and sends each chunk
 * with DoTalk, addressed by vid and childId. run() loops while bThreadFlag is set: read a chunk,
 * encode it, send it. Recording then stops, and the recorder is released in every case.
 */
package com.h264;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;

import java.io.File;
import java.io.FileOutputStream;

class TalkPlay extends Thread 
{
	AudioRecord audioRecord;
	File file;	
	FileOutputStream out;
	public volatile boolean bThreadFlag=false;
	int recBufSize = 0;
	int playBufSize = 0;
	int count;
	int vid;
	byte childId;
	
	/**
	 * G711_Encode writes one sample per two input bytes, so these 2048-entry arrays fit reads of
	 * up to 4096 bytes.
	 */
	final short[] buffer = new short[2048];	//PCM格式数据
	byte[] ulaw = new byte[2048];			//Ulaw格式数据

	static final int frequency = 8000;		//采样频率
	static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO; //单声道
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;//16位采样精度
	 
    /**
     * Upper bound of each of the eight u-law segments, for values after the 0x84 bias.
     */
    short[] seg_end = {0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF};
	
	public TalkPlay(int iVid,byte bChildId)
	{	
		init();
		bThreadFlag=true;
		vid=iVid;
		childId=bChildId;
	}
	
	public void init()
	{
		recBufSize = AudioRecord.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);    
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				frequency, channelConfiguration, audioEncoding,
				recBufSize);
		
	    
	}
	
	public void KillThread()
	{
		bThreadFlag=false;
		try
		{
			Thread.sleep(100);
		}
		catch(Exception ex)
		{}			    

	}
	
	/**
	 * Returns the first index whose bound is at least val, or size when val exceeds every bound.
	 */
	int search(int val,short table[],int size)
	{
		int i=0;
		for (i=0;i<size;i++)
		{
		    if (val<=table[i])
		        return i;
		}
		return i;
	}
	
	/**
	 * Adds the 0x84 bias to the magnitude and finds the segment. It keeps four mantissa bits and
	 * XORs with mask (& binds before ^). Example: 0 becomes 132, segment 0, mantissa 0, and 0^0xFF
	 * gives 0xFF, which ulaw2linear maps back to 0.
	 */
	byte linear2ulaw(int pcm_val)
	{
		int mask = 0x7F;
		short seg;
		byte  uval;
		if (pcm_val<0)
		{
		    pcm_val = 0x84-pcm_val;
		    mask = 0x7F;
		}
		else 
		{
		    pcm_val = 0x84+pcm_val;
		    mask = 0xFF;
		}
		seg = (short)search(pcm_val,seg_end,8);
		// Magnitudes above 0x7FFF clip to the largest code: 0x80 for positive and 0x00 for
		// negative, which decode to +32124 and -32124.
		if (seg>=8)
		    return (byte) (mask ^ 0x7F);
		else 
		{
		    uval = (byte)(seg<<4 | ((pcm_val>>(seg+3))&0x0F));
		    return ((byte)(uval^mask & 0xFF));
		}
	}
	
	int G711_Encode(byte[] pCodecBits,byte[] pBuffer,int nBufferSize)
	{
		// Rebuilds the little-endian 16-bit samples before encoding. The count returned is the
		// number of u-law bytes.
		for (int i = 0; i < nBufferSize/2; i++)
		{
			buffer[i]=(short) ((pBuffer[2*i]&0x00FF)|((pBuffer[2*i+1]&0x00FF)<<8));
		}
		for (int i = 0; i < nBufferSize/2; i++)
		{
		       	pCodecBits[i] = linear2ulaw(buffer[i]);
		}
		return nBufferSize/2;
	}
	
	public void run() 
	{
	
		try	
		{
			// This local byte buffer shadows the short[] field used inside G711_Encode.
			byte[] buffer = new byte[recBufSize];	  
			audioRecord.startRecording();
		    while (bThreadFlag)
		    {	    	
		    	//每次从录音中读取recBufSize字节数据
		    	int bufferReadResult = audioRecord.read(buffer, 0,recBufSize);
		    	//对音频数据进行编码
		    	count=G711_Encode(ulaw,buffer,bufferReadResult);
		    	//对编码数据进行传输
				KaerNetclass.GetInstance().DoTalk(vid,childId,count,ulaw);
		    }  
		    audioRecord.stop(); 
		}
		catch (Throwable t)
		{	
			
		}
		finally
		{
			// stops the recording too, if a Throwable came first
			audioRecord.release();
		}

	}
}
