/*
 * Stand-in for the native AAC encoder library (libVoAACEncoder.so) that the game ships with and
 * that can't be had. It implements the natives of org.cocos2dx.javascript.VoAACEncoder over
 * Debian's libvo-aacenc (VisualOn AAC encoder, package libvo-aacenc-dev).
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            VoAACEncoder.c -o libVoAACEncoder.so -lvo-aacenc
 *
 * The encoder state is kept in static variables: one recording at a time.
 * Enc takes 16-bit PCM and returns the AAC frames it completed (ADTS frames when adtsUsed is 1);
 * 1024 samples per channel make one frame, the rest waits for the next call.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include <vo-aacenc/voAAC.h>
#include <vo-aacenc/cmnMemory.h>

/* Enough for one frame: 6144 bits per channel, two channels, plus the ADTS header. */
#define FRAME_OUT_MAX 8192

static VO_AUDIO_CODECAPI sApi;
static VO_MEM_OPERATOR sMemOperator;
static VO_CODEC_INIT_USERDATA sUserData;
static VO_HANDLE sHandle = NULL;

JNIEXPORT jint JNICALL Java_org_cocos2dx_javascript_VoAACEncoder_Init(JNIEnv *env, jobject obj,
		jint sampleRate, jint bitRate, jshort channels, jshort adtsUsed)
{
	AACENC_PARAM param;
	VO_U32 ret;

	if (sHandle != NULL) {
		sApi.Uninit(sHandle);
		sHandle = NULL;
	}

	ret = voGetAACEncAPI(&sApi);
	if (ret != VO_ERR_NONE)
		return (jint)ret;

	sMemOperator.Alloc = cmnMemAlloc;
	sMemOperator.Free = cmnMemFree;
	sMemOperator.Set = cmnMemSet;
	sMemOperator.Copy = cmnMemCopy;
	sMemOperator.Check = cmnMemCheck;

	memset(&sUserData, 0, sizeof(sUserData));
	sUserData.memflag = VO_IMF_USERMEMOPERATOR;
	sUserData.memData = (VO_PTR)&sMemOperator;

	ret = sApi.Init(&sHandle, VO_AUDIO_CodingAAC, &sUserData);
	if (ret != VO_ERR_NONE) {
		sHandle = NULL;
		return (jint)ret;
	}

	memset(&param, 0, sizeof(param));
	param.sampleRate = sampleRate;
	param.bitRate = bitRate;
	param.nChannels = channels;
	param.adtsUsed = adtsUsed;
	ret = sApi.SetParam(sHandle, VO_PID_AAC_ENCPARAM, &param);
	if (ret != VO_ERR_NONE) {
		sApi.Uninit(sHandle);
		sHandle = NULL;
		return (jint)ret;
	}
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_org_cocos2dx_javascript_VoAACEncoder_Enc(JNIEnv *env, jobject obj,
		jbyteArray input)
{
	VO_CODECBUFFER in, out;
	VO_AUDIO_OUTPUTINFO info;
	unsigned char *result = NULL;
	size_t resultLen = 0, resultCap = 0;
	unsigned char frame[FRAME_OUT_MAX];
	jbyteArray array;
	jbyte *pcm;
	jsize pcmLen;

	if (sHandle == NULL || input == NULL)
		return (*env)->NewByteArray(env, 0);

	pcmLen = (*env)->GetArrayLength(env, input);
	pcm = (*env)->GetByteArrayElements(env, input, NULL);
	if (pcm == NULL)
		return NULL;

	memset(&in, 0, sizeof(in));
	in.Buffer = (VO_PBYTE)pcm;
	in.Length = (VO_U32)pcmLen;
	sApi.SetInputData(sHandle, &in);

	/* Each call hands out one frame; the encoder asks for more input once it has too little
	 * for the next frame (it keeps the remainder). */
	for (;;) {
		VO_U32 ret;

		memset(&out, 0, sizeof(out));
		memset(&info, 0, sizeof(info));
		out.Buffer = frame;
		out.Length = sizeof(frame);
		ret = sApi.GetOutputData(sHandle, &out, &info);
		if (ret != VO_ERR_NONE || out.Length == 0)
			break;
		if (resultLen + out.Length > resultCap) {
			size_t cap = resultCap ? resultCap * 2 : FRAME_OUT_MAX;
			unsigned char *grown;
			while (cap < resultLen + out.Length)
				cap *= 2;
			grown = realloc(result, cap);
			if (grown == NULL)
				break;
			result = grown;
			resultCap = cap;
		}
		memcpy(result + resultLen, frame, out.Length);
		resultLen += out.Length;
	}

	(*env)->ReleaseByteArrayElements(env, input, pcm, JNI_ABORT);

	array = (*env)->NewByteArray(env, (jsize)resultLen);
	if (array != NULL && resultLen > 0)
		(*env)->SetByteArrayRegion(env, array, 0, (jsize)resultLen, (const jbyte *)result);
	free(result);
	return array;
}

JNIEXPORT jint JNICALL Java_org_cocos2dx_javascript_VoAACEncoder_Uninit(JNIEnv *env, jobject obj)
{
	VO_U32 ret;

	if (sHandle == NULL)
		return 0;
	ret = sApi.Uninit(sHandle);
	sHandle = NULL;
	return (jint)ret;
}
