/*
 * Stand-in for WCDpluginLib, the colour detector behind com.lanredex.wcdpluginlib.WCDPluginInterface.
 * The real detector is not rebuilt: each frame is turned upright by the rotation it comes with and
 * kept as the saved image; its upper half is read as the pH pad and its lower half as the chlorine
 * pad, a reading being the pad's mean colour as #RRGGBB, or "No-Results" where that mean is near black.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NEAR_BLACK 32

static char ph[16] = "No-Results", cl[16] = "No-Results";
static int scanning;
static jint *saved_image;
static jsize saved_length;

/* The mean colour of rows [from, to) of a width-wide image, or "No-Results" where it is near black. */
static void read_pad(const jint *pixels, int width, int from, int to, char *reading) {
    long long sum[3] = {0, 0, 0}, count = (long long) width * (to - from);
    for (long long i = (long long) from * width; i < (long long) to * width; i++) {
        sum[0] += (pixels[i] >> 16) & 0xff;
        sum[1] += (pixels[i] >> 8) & 0xff;
        sum[2] += pixels[i] & 0xff;
    }
    int r = count ? sum[0] / count : 0, g = count ? sum[1] / count : 0, b = count ? sum[2] / count : 0;
    if (r < NEAR_BLACK && g < NEAR_BLACK && b < NEAR_BLACK) strcpy(reading, "No-Results");
    else snprintf(reading, 16, "#%02X%02X%02X", r, g, b);
}

static jbyteArray bytes_of(JNIEnv *env, const char *text) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) strlen(text));
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) strlen(text), (const jbyte *) text);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_lanredex_wcdpluginlib_WCDPluginInterface_jniInit(JNIEnv *env, jobject self) {
    strcpy(ph, "No-Results");
    strcpy(cl, "No-Results");
    scanning = 0;
    free(saved_image);
    saved_image = NULL;
    saved_length = 0;
}

JNIEXPORT void JNICALL Java_com_lanredex_wcdpluginlib_WCDPluginInterface_jniResetDetector(JNIEnv *env, jobject self) {
    strcpy(ph, "Result-reset");
    strcpy(cl, "Result-reset");
    scanning = 0;
}

/* Returns the w x h frame turned clockwise by rotate degrees, and reads its two pads. */
JNIEXPORT jintArray JNICALL
Java_com_lanredex_wcdpluginlib_WCDPluginInterface_jniDetectColour(JNIEnv *env, jobject self, jint w, jint h,
                                                                  jint mode, jintArray frame, jint rotate) {
    jsize length = w * h;
    jint *in = (*env)->GetIntArrayElements(env, frame, NULL);
    jint *out = malloc(sizeof(jint) * length);
    int upright = rotate == 90 || rotate == 270;
    int out_width = upright ? h : w, out_height = upright ? w : h;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int at;
            switch (rotate) {
                case 90: at = x * h + (h - 1 - y); break;
                case 180: at = (h - 1 - y) * w + (w - 1 - x); break;
                case 270: at = (w - 1 - x) * h + y; break;
                default: at = y * w + x;
            }
            out[at] = in[y * w + x];
        }
    }
    (*env)->ReleaseIntArrayElements(env, frame, in, JNI_ABORT);

    free(saved_image);
    saved_image = out;
    saved_length = length;
    scanning = 1;
    read_pad(out, out_width, 0, out_height / 2, ph);
    read_pad(out, out_width, out_height / 2, out_height, cl);

    jintArray turned = (*env)->NewIntArray(env, length);
    (*env)->SetIntArrayRegion(env, turned, 0, length, out);
    return turned;
}

JNIEXPORT jintArray JNICALL Java_com_lanredex_wcdpluginlib_WCDPluginInterface_jniGetSavedImage(JNIEnv *env, jobject self) {
    jintArray image = (*env)->NewIntArray(env, saved_length);
    (*env)->SetIntArrayRegion(env, image, 0, saved_length, saved_image);
    return image;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanredex_wcdpluginlib_WCDPluginInterface_jniGetPH(JNIEnv *env, jobject self) {
    return bytes_of(env, ph);
}

JNIEXPORT jbyteArray JNICALL Java_com_lanredex_wcdpluginlib_WCDPluginInterface_jniGetCL(JNIEnv *env, jobject self) {
    return bytes_of(env, cl);
}

JNIEXPORT jbyteArray JNICALL Java_com_lanredex_wcdpluginlib_WCDPluginInterface_jniIsScanning(JNIEnv *env, jobject self) {
    return bytes_of(env, scanning ? "true" : "false");
}
