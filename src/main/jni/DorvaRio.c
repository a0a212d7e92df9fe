/*
 * Native library DorvaRio: the tone layer of GraffitiView.
 * Pixels are reached through Bitmap's Java methods (getPixels/setPixels), so the same source
 * builds for a device and for the JVM.
 */
#include <jni.h>
#include <math.h>

/* Strength of the S-shaped contrast curve around mid-grey. */
#define CURVE_STRENGTH 6.0
#define GRAIN_AMPLITUDE 6

static int clamp255(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* A logistic S-curve through 0, 128 and 255, steeper than identity around mid-grey. */
static void build_curve(int lut[256]) {
    double lo = 1.0 / (1.0 + exp(CURVE_STRENGTH * 0.5));
    double hi = 1.0 / (1.0 + exp(-CURVE_STRENGTH * 0.5));
    for (int i = 0; i < 256; i++) {
        double s = 1.0 / (1.0 + exp(-CURVE_STRENGTH * (i / 255.0 - 0.5)));
        lut[i] = clamp255((int) lround((s - lo) / (hi - lo) * 255.0));
    }
}

JNIEXPORT void JNICALL
Java_dorvario_photo_android_app_addquick_GraffitiView_nativeToneCurve(
        JNIEnv *env, jobject thiz, jobject outputBmp, jobject bitmap, jint colorMode, jint useGrain) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    jint width = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint height = (*env)->CallIntMethod(env, bitmap, getHeight);
    jint outWidth = (*env)->CallIntMethod(env, outputBmp, getWidth);
    jint outHeight = (*env)->CallIntMethod(env, outputBmp, getHeight);
    if (outWidth < width) width = outWidth;
    if (outHeight < height) height = outHeight;
    if (width <= 0 || height <= 0) return;

    int lut[256];
    build_curve(lut);
    unsigned int seed = 12345u;
    jintArray row = (*env)->NewIntArray(env, width);
    if (row == NULL) return;
    for (jint y = 0; y < height; y++) {
        (*env)->CallVoidMethod(env, bitmap, getPixels, row, 0, width, 0, y, width, 1);
        if ((*env)->ExceptionCheck(env)) break;
        jint *px = (*env)->GetIntArrayElements(env, row, NULL);
        for (jint x = 0; x < width; x++) {
            unsigned int c = (unsigned int) px[x];
            int a = (c >> 24) & 0xff, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            if (colorMode == 0) {
                /* Luminance: every channel moves by the curve's change of the luma. */
                int luma = (77 * r + 150 * g + 29 * b) >> 8;
                int shift = lut[luma] - luma;
                r = clamp255(r + shift);
                g = clamp255(g + shift);
                b = clamp255(b + shift);
            } else {
                r = lut[r];
                g = lut[g];
                b = lut[b];
            }
            if (useGrain) {
                seed = seed * 1103515245u + 12345u;
                int noise = (int) ((seed >> 16) % (2 * GRAIN_AMPLITUDE + 1)) - GRAIN_AMPLITUDE;
                r = clamp255(r + noise);
                g = clamp255(g + noise);
                b = clamp255(b + noise);
            }
            px[x] = (jint) (((unsigned int) a << 24) | ((unsigned int) r << 16) | ((unsigned int) g << 8) | (unsigned int) b);
        }
        (*env)->ReleaseIntArrayElements(env, row, px, 0);
        (*env)->CallVoidMethod(env, outputBmp, setPixels, row, 0, width, 0, y, width, 1);
        if ((*env)->ExceptionCheck(env)) break;
    }
    (*env)->DeleteLocalRef(env, row);
}
