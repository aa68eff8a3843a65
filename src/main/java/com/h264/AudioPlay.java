/*
 * Plays G.711 u-law audio fetched from the network singleton through an 8 kHz mono 16-bit
 * AudioTrack in stream mode. The constructor sizes the buffers and starts the track, then run()
 * loops while bThreadFlag is set. Each pass fetches a frame into pReadBuf, decodes it into twice
 * as many PCM bytes in pWriteBuf, and writes them in slices no larger than the track buffer. After
 * the loop, run() stops and releases the track and drops the buffers, so an instance plays only
 * once.
 */
package com.h264;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;

import java.io.File;
import java.io.FileOutputStream;

class AudioPlay extends Thread 
{
	/**
	 * fileout and out are never assigned.
	 */
	File fileout;
	FileOutputStream out; 
	/**
	 * Holds undecoded u-law bytes, one byte per sample.
	 */
	byte[] pReadBuf; 
	/**
	 * Holds decoded 16-bit PCM, two bytes per input byte, so it is twice the size of pReadBuf.
	 */
	byte[] pWriteBuf; 
	/**
	 * Set by the constructor so that run() discards the first frame it fetches.
	 */
	boolean bFirst=false;
	public volatile boolean bThreadFlag=false;
	protected AudioTrack pAudioTrack =null;
	int iOutPutSize=0;
	int iPlayBufSize=0;
	
	public AudioPlay()
	{	
		init();
		bThreadFlag=true;
		bFirst=true;
	}
	
	public void init()
	{
		try
		{
			// Starts from the platform minimum buffer size. Example: a minimum of 1024 gives a
			// 2048-byte track buffer and write slice, a 102400-byte read buffer and a 204800-byte
			// write buffer.
			iOutPutSize=AudioTrack.getMinBufferSize
			(8000, 
			AudioFormat.CHANNEL_CONFIGURATION_MONO, 
		    AudioFormat.ENCODING_PCM_16BIT); 
			iPlayBufSize=iOutPutSize*2;
			iOutPutSize=iOutPutSize*100;
			pAudioTrack= new AudioTrack 
		     (AudioManager.STREAM_MUSIC, 
		     8000, 
		     AudioFormat.CHANNEL_CONFIGURATION_MONO, 
		     AudioFormat.ENCODING_PCM_16BIT, 
		     iPlayBufSize, 
		     AudioTrack.MODE_STREAM);	
		    pReadBuf=new byte[iOutPutSize];
			pWriteBuf=new byte[iOutPutSize*2];
			// Playback starts here, before run(), so each later write is played as soon as it is
			// queued.
			pAudioTrack.play();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Only clears the flag and waits 100 ms. run() checks the flag at the top of each pass and
	 * releases the track itself.
	 */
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
	 * A-law decode. It flips the even bits, takes the mantissa from bits 0-3 and the segment from
	 * bits 4-6, then shifts by segment. A set top bit gives a positive result. Example: 0xD5
	 * becomes 0x80, segment 0, t = 8, result +8.
	 */
	public short Alaw_to_linear(byte a_val)
	{
		byte seg;
		short t;
	    a_val ^= 0x55;
	    t = (short)((a_val&0x0F)<<4);
	    seg = (byte)((a_val&0x70)>>4);
	    switch(seg)
	    {
	        case 0:
	            t +=8;
	            break;
	        case 1:
	            t +=0x108;
	            break;
	        default:
	            t +=0x108;
	            t <<= seg-1;
	    }
	    return (((a_val&0x80)!=0) ? t : (short)-t);
	}
	
	/**
	 * u-law decode with the 0x84 bias. Example: 0x00 complements to 0xFF, t = (15<<3)+0x84 = 252,
	 * shifted by 7 gives 32256, and the sign bit gives 0x84-32256 = -32124. 0xFF decodes to 0.
	 */
	public short ulaw2linear(byte u_val)
	{
		/* u-law inverse coded .. 1's complement (mod 255) */
		u_val = (byte)((~u_val)&0XFF);
		/* Get the sign and the magnitude of the value. */
		 int t = ((u_val & 0xf) << 3) + 0x84;
		 t <<= (u_val & 0x70) >> 4;
		return (short)(((u_val & 0x80)!=0) ? (0x84-t) : (t-0x84));
	}
	
	/**
	 * pDes must hold 2*iResLength bytes. Each sample is stored low byte first, as AudioTrack
	 * expects.
	 */
	public int G711_Decode(byte[] pDes,byte[] pRes,int iResLength)
	{
		short shValues;
		for(int iLoop=0;iLoop<iResLength;iLoop++)
		{
			shValues=ulaw2linear(pRes[iLoop]);
			pDes[iLoop*2]=(byte)(shValues&0x00FF);
			pDes[iLoop*2+1]=(byte)((shValues>>8)&0x00FF);
		}
		return iResLength*2;
	}
	
	public void run() 
	{
		int iAudioLength=0;	
		while(bThreadFlag)
        {
			try
			{
				iAudioLength=KaerNetclass.GetInstance().GetAudioFrameFromBuf(pReadBuf,0);
				if (bFirst==true)
				{
					bFirst=false;
					continue;
				}
				if (iAudioLength<=0)
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}			
				//low to high byte
				iAudioLength=G711_Decode(pWriteBuf,pReadBuf,iAudioLength);
				int iPlayPosition=0;
				while (iAudioLength>iPlayPosition)
				{
					// Example: 5000 PCM bytes with a 2048-byte slice are written as 2048, 2048 and
					// 904.
					if (iAudioLength-iPlayPosition >iPlayBufSize)
					{
						pAudioTrack.write(pWriteBuf,iPlayPosition,iPlayBufSize);
						iPlayPosition+=iPlayBufSize;
					}
					else
					{
						pAudioTrack.write(pWriteBuf,iPlayPosition,iAudioLength-iPlayPosition);
						iPlayPosition=iAudioLength;
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
        }	
		pAudioTrack.stop();
		pAudioTrack.release();
		pReadBuf = null;
		pWriteBuf = null;
		pAudioTrack = null;
		
	}	
}
