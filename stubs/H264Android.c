/*
 * Stand-in for the native H.264 decoder library libH264Android that com.h264.VView loads.
 * The decoding itself is handed on to Debian's libavcodec; libswscale turns each picture into
 * RGB 565 (native byte order, as Bitmap.copyPixelsFromBuffer reads it) at the top left of the
 * caller's out buffer, whose rows are `width` pixels apart.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux stubs/H264Android.c \
 *            -o libH264Android.so -lavcodec -lswscale -lavutil
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

static AVCodecContext *context;
static AVPacket *packet;
static AVFrame *frame;
static struct SwsContext *scaler;
static int outWidth, outHeight;

JNIEXPORT jint JNICALL Java_com_h264_VView_InitDecoder(JNIEnv *env, jobject self, jint width, jint height)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	if (codec == NULL || context != NULL)
		return -1;
	context = avcodec_alloc_context3(codec);
	context->thread_count = 1;
	context->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (avcodec_open2(context, codec, NULL) < 0) {
		avcodec_free_context(&context);
		return -1;
	}
	packet = av_packet_alloc();
	frame = av_frame_alloc();
	outWidth = width;
	outHeight = height;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_h264_VView_UninitDecoder(JNIEnv *env, jobject self)
{
	sws_freeContext(scaler);
	scaler = NULL;
	av_frame_free(&frame);
	av_packet_free(&packet);
	avcodec_free_context(&context);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_h264_VView_DecoderNal(JNIEnv *env, jobject self, jbyteArray in, jint insize, jbyteArray out)
{
	int result = -1;
	if (context == NULL || insize <= 0 || (*env)->GetArrayLength(env, out) < outWidth * outHeight * 2)
		return -1;

	if (av_new_packet(packet, insize) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, in, 0, insize, (jbyte *) packet->data);
	int sent = avcodec_send_packet(context, packet);
	av_packet_unref(packet);
	if (sent < 0)
		return -1;

	while (avcodec_receive_frame(context, frame) == 0) {
		int width = frame->width < outWidth ? frame->width : outWidth;
		int height = frame->height < outHeight ? frame->height : outHeight;
		scaler = sws_getCachedContext(scaler, width, height, frame->format,
				width, height, AV_PIX_FMT_RGB565, SWS_POINT, NULL, NULL, NULL);
		if (scaler == NULL)
			break;
		jbyte *pixels = (*env)->GetByteArrayElements(env, out, NULL);
		uint8_t *planes[1] = { (uint8_t *) pixels };
		int strides[1] = { outWidth * 2 };
		sws_scale(scaler, (const uint8_t * const *) frame->data, frame->linesize, 0, height, planes, strides);
		(*env)->ReleaseByteArrayElements(env, out, pixels, 0);
		result = 0;
	}
	return result;
}
