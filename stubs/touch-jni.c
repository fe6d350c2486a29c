/*
 * Stand-in for libtouch-jni, the tablet's touch-controller library. There is no controller here:
 * this answers the six natives of TouchNativeFunctions as a healthy controller would, and
 * "flashes" a firmware image by reading it, writing the progress (0 to 100) where the app reads it.
 */
#include <jni.h>
#include <stdio.h>

#define PROGRESS_FILE "/data/touch_fw_update_progress"
#define FN(name) Java_com_teltario_kunyang_TouchNativeFunctions_##name

static void write_progress(long percent)
{
	FILE *f = fopen(PROGRESS_FILE, "w");
	if (f) {
		fprintf(f, "%ld\n", percent);
		fclose(f);
	}
}

JNIEXPORT jint JNICALL FN(touchHWReset)(JNIEnv *env, jobject self)
{
	return 0;
}

/* 0 when a non-empty image was read whole, nonzero otherwise. */
JNIEXPORT jint JNICALL FN(firmwareUpdate)(JNIEnv *env, jobject self, jstring file_name, jint ic_num)
{
	const char *path = (*env)->GetStringUTFChars(env, file_name, NULL);
	FILE *image = path ? fopen(path, "rb") : NULL;
	char buf[4096];
	long size = 0, done = 0;
	size_t n;

	if (path)
		(*env)->ReleaseStringUTFChars(env, file_name, path);
	if (!image)
		return -1;
	fseek(image, 0, SEEK_END);
	size = ftell(image);
	rewind(image);
	write_progress(0);
	while ((n = fread(buf, 1, sizeof buf, image)) > 0) {
		done += n;
		write_progress(done * 100 / size);
	}
	fclose(image);
	return (size > 0 && done == size) ? 0 : 1;
}

JNIEXPORT jint JNICALL FN(getIapModeVersion)(JNIEnv *env, jobject self)
{
	return 1;
}

/* 1: the last page has been written. */
JNIEXPORT jint JNICALL FN(checkLastPage)(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT jstring JNICALL FN(getFirmwareVersion)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "5523");
}

/* 0: the ADC, DISC or fine-tune check passed. */
JNIEXPORT jint JNICALL FN(CheckAdcDiscFineTune)(JNIEnv *env, jobject self, jint check_type)
{
	return 0;
}
