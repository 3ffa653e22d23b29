/* Stand-in for libsc_yuv_native.so behind cn.jaldevel.utils.YuvNative.Rotate: rotates a YUV 4:2:0
 * frame by 0/90/180/270 degrees. Type 0 is semi-planar (NV21/NV12), any other type planar (I420). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int type, width, height, degree;
    jbyteArray input, output;
} rotate;

#define SELF ((rotate *) (intptr_t) self)

JNIEXPORT jlong JNICALL Java_cn_jaldevel_utils_YuvNative_new_1rotate(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(rotate));
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_del_1rotate(JNIEnv *env, jclass cls, jlong self) {
    if (SELF->input) (*env)->DeleteGlobalRef(env, SELF->input);
    if (SELF->output) (*env)->DeleteGlobalRef(env, SELF->output);
    free(SELF);
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setType(JNIEnv *env, jclass cls, jlong self, jint v) { SELF->type = v; }
JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setWidth(JNIEnv *env, jclass cls, jlong self, jint v) { SELF->width = v; }
JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setHeight(JNIEnv *env, jclass cls, jlong self, jint v) { SELF->height = v; }
JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setDegree(JNIEnv *env, jclass cls, jlong self, jint v) { SELF->degree = v; }

static void keep(JNIEnv *env, jbyteArray *slot, jbyteArray buffer) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = buffer ? (*env)->NewGlobalRef(env, buffer) : NULL;
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setInputBuffer(JNIEnv *env, jclass cls, jlong self, jbyteArray b) { keep(env, &SELF->input, b); }
JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setOutputBuffer(JNIEnv *env, jclass cls, jlong self, jbyteArray b) { keep(env, &SELF->output, b); }

/* Copies one plane of w x h samples, each `px` bytes wide, rotated by deg into dst. */
static void plane(const uint8_t *src, uint8_t *dst, int w, int h, int px, int deg) {
    int x, y, k;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int dx, dy, dw;
            switch (deg) {
                case 90: dx = h - 1 - y; dy = x; dw = h; break;
                case 180: dx = w - 1 - x; dy = h - 1 - y; dw = w; break;
                case 270: dx = y; dy = w - 1 - x; dw = h; break;
                default: dx = x; dy = y; dw = w; break;
            }
            for (k = 0; k < px; k++) dst[(dy * dw + dx) * px + k] = src[(y * w + x) * px + k];
        }
    }
}

JNIEXPORT jint JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1process(JNIEnv *env, jclass cls, jlong self, jbyteArray input, jbyteArray output) {
    rotate *r = SELF;
    int w = r->width, h = r->height, ysize = w * h, deg = ((r->degree % 360) + 360) % 360;
    jbyteArray in = input ? input : r->input, out = output ? output : r->output;
    uint8_t *src, *dst;
    if (!in || !out || w <= 0 || h <= 0 || (w & 1) || (h & 1) || deg % 90) return -1;
    if ((*env)->GetArrayLength(env, in) < ysize * 3 / 2 || (*env)->GetArrayLength(env, out) < ysize * 3 / 2) return -1;
    src = (uint8_t *) (*env)->GetByteArrayElements(env, in, NULL);
    dst = (uint8_t *) (*env)->GetByteArrayElements(env, out, NULL);
    plane(src, dst, w, h, 1, deg);
    if (r->type == 0) {
        plane(src + ysize, dst + ysize, w / 2, h / 2, 2, deg);
    } else {
        plane(src + ysize, dst + ysize, w / 2, h / 2, 1, deg);
        plane(src + ysize * 5 / 4, dst + ysize * 5 / 4, w / 2, h / 2, 1, deg);
    }
    (*env)->ReleaseByteArrayElements(env, in, (jbyte *) src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, (jbyte *) dst, 0);
    return ysize * 3 / 2;
}
