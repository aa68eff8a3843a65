/*
 * Decodes an H.264 stream into a bitmap and draws it scaled. A worker thread started by PlayVideo
 * pulls data from KaerNetclass into SockBuf, cuts it into NAL units at 00 00 00 01 start codes in
 * NalBuf, and hands each unit to the native decoder, which writes into mPixel. onDraw copies
 * mPixel into VideoBit under the same lock. Buffers, bitmap and rectangles are static, so all
 * instances share them.
 */
package com.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telmevik.edward.phonetrafficmonitor.socket.AlgorithmClass;
import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;

import java.nio.ByteBuffer;

class VView extends View implements Runnable {

	private byte childId;
	private int vid;
	static int width = 704;
	static int height = 576;

	static byte[] NalBuf;
	static byte[] SockBuf;

	static byte[] mPixel = new byte[width * height * 3];
	static ByteBuffer buffer = ByteBuffer.wrap(mPixel);
	boolean bIsFullView = false;
	/**
	 * Holds the last four bytes seen, packed big-endian; it equals 1 exactly when they were 00 00
	 * 00 01.
	 */
	int mTrans = 0x0F0F0F0F;
	Thread threadrun = null;
	public volatile boolean bThreadFlag = false;
	static Bitmap VideoBit = Bitmap.createBitmap(width, height,
			Bitmap.Config.RGB_565);
	static Rect pResRect = new Rect(0, 0, 0, 0);
	static Rect pDesRect = new Rect(0, 0, 0, 0);
	static int drawwide = 0, drawheight = 0;
	static int videoType = 2;
	static int bitWide = 352;
	static int bitheight = 288;

	public native int InitDecoder(int width, int height);

	public native int UninitDecoder();

	public native int DecoderNal(byte[] in, int insize, byte[] out);

	static {
		System.loadLibrary("H264Android");
		NalBuf = new byte[204800];
		SockBuf = new byte[1048576];
	}

	public VView(Context context, Handler h, int iVid, byte bChildId) {

		super(context);
		setFocusable(true);
		AlgorithmClass.MemSet(mPixel, (byte) 0, width * height * 3);
		this.handler = h;
		this.vid = iVid;
		this.childId = bChildId;

	}

	public void PlayVideo() {
		bThreadFlag = true;
		threadrun = new Thread(this);
		threadrun.start();
	}

	public void KillThread() {
		bThreadFlag = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawwide = canvas.getWidth();
		drawheight = canvas.getHeight();
		synchronized (mPixel) {
			buffer.rewind();
			VideoBit.copyPixelsFromBuffer(buffer);
		}

		videoType = KaerNetclass.GetInstance().GetFrameCodeType();
		// The frame type sets the source size: 0 is 704x576, 1 is 176x144, 2 is 352x288 and 3 is
		// 704x288; any other value keeps the previous size.
		if (videoType == 0) {
			bitWide = 704;
			bitheight = 576;
		} else if (videoType == 1) {
			bitWide = 176;
			bitheight = 144;
		} else if (videoType == 2) {
			bitWide = 352;
			bitheight = 288;
		} else if (videoType == 3) {
			bitWide = 704;
			bitheight = 288;
		}
		pResRect.left = 0;
		pResRect.top = 0;
		pResRect.right = bitWide;
		pResRect.bottom = bitheight;

		if (bIsFullView)
		{
			pDesRect.left = 0;
			pDesRect.top = 0;
			pDesRect.right = drawwide;
			pDesRect.bottom = drawheight;
		} else
		{
			// Without full view the image keeps a 1.2 width-to-height ratio. On 1080x1920 its
			// height is 900 and its top is (1920-900)/4 = 255. On 1920x1080 its width is 1296,
			// centred with left (1920-1296)/2 = 312.
			if (drawwide <= drawheight) {
				pDesRect.left = 0;
				pDesRect.top = (int) ((drawheight - drawwide / 1.2) / 4.0);
				pDesRect.right = drawwide;
				pDesRect.bottom = (int) (drawwide / 1.2 + (drawheight - drawwide / 1.2) / 4.0);
			} else {
				pDesRect.left = (int) ((drawwide - drawheight * 1.2) / 2.0);
				pDesRect.top = 0;
				pDesRect.right = (int) (drawheight * 1.2 + (drawwide - drawheight * 1.2) / 2.0);
				pDesRect.bottom = drawheight;
			}
		}

		canvas.drawBitmap(VideoBit, pResRect, pDesRect, null);
	}

	/**
	 * Copies bytes until the input ends, NalBuf fills, or a start code completes, and returns the
	 * count copied, start code included. For example, input AA 00 00 00 01 BB returns 5 and leaves
	 * mTrans at 1.
	 */
	int MergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf,
			int SockBufUsed, int SockRemain) {
		int i = 0;
		byte Temp;

		int count = Math.min(SockRemain, NalBuf.length - NalBufUsed);

		for (i = 0; i < count; i++) {
			Temp = SockBuf[i + SockBufUsed];
			NalBuf[i + NalBufUsed] = Temp;

			mTrans <<= 8;
			mTrans |= Temp;
			if (mTrans == 1)
			{
				i++;
				break;
			}
		}
		return i;

	}

	@Override
	public void run() {
		boolean bFirst = true, bFindSPS = true;
		int NalBufUsed = 0, SockBufUsed = 0;
		int nalLen;

		AlgorithmClass.MemSet(mPixel, (byte) 0, width * height * 3);
		AlgorithmClass.MemSet(SockBuf, (byte) 0, 1048576);
		AlgorithmClass.MemSet(NalBuf, (byte) 0, 204800);

		InitDecoder(width, height);

		while (bThreadFlag) {
			int bytesRead = KaerNetclass.GetInstance().GetVideoFrameFromBuf(
					SockBuf, 0);
			if (bytesRead <= 0) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				continue;
			}

			SockBufUsed = 0;
			while (bytesRead - SockBufUsed > 0 && bThreadFlag) {
				// With NalBuf full, MergeBuffer would copy nothing and the loop would never
				// advance, so the partial unit is dropped.
				if (NalBufUsed >= NalBuf.length) {
					NalBuf[0] = 0;
					NalBuf[1] = 0;
					NalBuf[2] = 0;
					NalBuf[3] = 1;
					NalBufUsed = 4;
				}
				nalLen = MergeBuffer(NalBuf, NalBufUsed, SockBuf, SockBufUsed,
						bytesRead - SockBufUsed);
				NalBufUsed += nalLen;
				SockBufUsed += nalLen;

				// NalBuf now ends with the next unit's start code, so the finished unit is its
				// first NalBufUsed - 4 bytes. Setting mTrans to -1 runs this body once per start
				// code.
				while (mTrans == 1) {
					mTrans = -1;

					// Bytes before the first start code do not form a whole unit and are dropped.
					if (bFirst)
					{
						bFirst = false;
					} else {
						if (bFindSPS)
						{
							// The low five bits after the start code give the NAL type; units
							// before the first type 7, a sequence parameter set, are discarded.
							if ((NalBuf[4] & 0x1F) != 7) {
								NalBuf[0] = 0;
								NalBuf[1] = 0;
								NalBuf[2] = 0;
								NalBuf[3] = 1;
								NalBufUsed = 4;
								break;
							} else {
								bFindSPS = false;
							}

						}

						synchronized (mPixel) {
							if (DecoderNal(NalBuf, NalBufUsed - 4,
									mPixel) >= 0) {
								postInvalidate();
							}
						}
						// Message 1 is sent after every decode attempt, whether it succeeded or
						// not.
						sendMsg(1);

					}
					NalBuf[0] = 0;
					NalBuf[1] = 0;
					NalBuf[2] = 0;
					NalBuf[3] = 1;
					NalBufUsed = 4;
				}
			}

		}

		UninitDecoder();
		return;
	}

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	private Handler handler = null;
}
