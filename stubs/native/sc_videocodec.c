/* Stand-in for libsc_videocodec.so, the soft H.264 decoder behind
 * org.pjsip.decode.h264.H264SoftDecoder. It does not decode pictures: it reads the Annex-B stream
 * the decoder is fed, takes the picture size from each SPS, and for every coded picture (IDR or
 * non-IDR slice starting a frame) hands a grey NV21 frame of that size to renderSurfaceView. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct decoder {
    jweak owner;
    int width;
    int height;
    int has_sps;
    struct decoder *next;
} decoder;

static decoder *decoders;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static decoder *find(JNIEnv *env, jobject thiz) {
    decoder *d;
    pthread_mutex_lock(&lock);
    for (d = decoders; d; d = d->next) {
        if ((*env)->IsSameObject(env, d->owner, thiz)) break;
    }
    pthread_mutex_unlock(&lock);
    return d;
}

JNIEXPORT jint JNICALL Java_org_pjsip_decode_h264_H264SoftDecoder_initDecoder(JNIEnv *env, jobject thiz, jint width, jint height) {
    decoder *d = find(env, thiz);
    if (!d) {
        d = calloc(1, sizeof(decoder));
        if (!d) return -1;
        d->owner = (*env)->NewWeakGlobalRef(env, thiz);
        pthread_mutex_lock(&lock);
        d->next = decoders;
        decoders = d;
        pthread_mutex_unlock(&lock);
    }
    d->width = width;
    d->height = height;
    d->has_sps = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_org_pjsip_decode_h264_H264SoftDecoder_deInitDecoder(JNIEnv *env, jobject thiz) {
    decoder **p, *d = NULL;
    pthread_mutex_lock(&lock);
    for (p = &decoders; *p; p = &(*p)->next) {
        if ((*env)->IsSameObject(env, (*p)->owner, thiz)) {
            d = *p;
            *p = d->next;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (!d) return -1;
    (*env)->DeleteWeakGlobalRef(env, d->owner);
    free(d);
    return 0;
}

/* Exp-Golomb reader over an RBSP (emulation prevention bytes removed). */
typedef struct { const unsigned char *buf; int len; int bit; } bits;

static int u1(bits *b) {
    int v;
    if (b->bit >= b->len * 8) return 0;
    v = (b->buf[b->bit >> 3] >> (7 - (b->bit & 7))) & 1;
    b->bit++;
    return v;
}

static unsigned un(bits *b, int n) {
    unsigned v = 0;
    while (n-- > 0) v = (v << 1) | u1(b);
    return v;
}

static unsigned ue(bits *b) {
    int zeros = 0;
    while (!u1(b) && zeros < 32) zeros++;
    return ((1u << zeros) - 1) + un(b, zeros);
}

static int se(bits *b) {
    unsigned v = ue(b);
    return (v & 1) ? (int) ((v + 1) / 2) : -(int) (v / 2);
}

static void skip_scaling_list(bits *b, int size) {
    int last = 8, next = 8, j;
    for (j = 0; j < size; j++) {
        if (next != 0) next = (last + se(b) + 256) % 256;
        last = next == 0 ? last : next;
    }
}

/* Picture size from a sequence parameter set (nal points at the NAL header byte). */
static int parse_sps(const unsigned char *nal, int len, int *w, int *h) {
    unsigned char rbsp[256];
    int n = 0, i, zeros = 0;
    bits b;
    unsigned profile, chroma = 1, poc_type, mbs_only, wmbs, hmaps;
    unsigned crop_l = 0, crop_r = 0, crop_t = 0, crop_b = 0;
    for (i = 1; i < len && n < (int) sizeof(rbsp); i++) {
        if (zeros >= 2 && nal[i] == 3) { zeros = 0; continue; }
        zeros = nal[i] == 0 ? zeros + 1 : 0;
        rbsp[n++] = nal[i];
    }
    b.buf = rbsp; b.len = n; b.bit = 0;
    profile = un(&b, 8);
    un(&b, 16); /* constraint flags, level */
    ue(&b);     /* seq_parameter_set_id */
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
        || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134) {
        chroma = ue(&b);
        if (chroma == 3) u1(&b);
        ue(&b); ue(&b); u1(&b);
        if (u1(&b)) {
            for (i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                if (u1(&b)) skip_scaling_list(&b, i < 6 ? 16 : 64);
            }
        }
    }
    ue(&b); /* log2_max_frame_num_minus4 */
    poc_type = ue(&b);
    if (poc_type == 0) {
        ue(&b);
    } else if (poc_type == 1) {
        unsigned cycle;
        u1(&b); se(&b); se(&b);
        cycle = ue(&b);
        for (i = 0; i < (int) cycle && i < 256; i++) se(&b);
    }
    ue(&b); u1(&b); /* max_num_ref_frames, gaps */
    wmbs = ue(&b) + 1;
    hmaps = ue(&b) + 1;
    mbs_only = u1(&b);
    if (!mbs_only) u1(&b);
    u1(&b); /* direct_8x8_inference */
    if (u1(&b)) { crop_l = ue(&b); crop_r = ue(&b); crop_t = ue(&b); crop_b = ue(&b); }
    *w = (int) (wmbs * 16 - 2 * (crop_l + crop_r));
    *h = (int) ((2 - mbs_only) * hmaps * 16 - 2 * (2 - mbs_only) * (crop_t + crop_b));
    return *w > 0 && *h > 0 && *w <= 8192 && *h <= 8192;
}

static void render(JNIEnv *env, jobject thiz, decoder *d) {
    int size = d->width * d->height * 3 / 2;
    jbyteArray out = (*env)->NewByteArray(env, size);
    jclass cls;
    jmethodID mid;
    jbyte *p;
    if (!out) return;
    p = (*env)->GetByteArrayElements(env, out, NULL);
    memset(p, 128, size); /* mid grey: Y = 128, neutral chroma */
    (*env)->ReleaseByteArrayElements(env, out, p, 0);
    cls = (*env)->GetObjectClass(env, thiz);
    mid = (*env)->GetMethodID(env, cls, "renderSurfaceView", "([BII)V");
    if (mid) (*env)->CallVoidMethod(env, thiz, mid, out, d->width, d->height);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jint JNICALL Java_org_pjsip_decode_h264_H264SoftDecoder_onFrame2(JNIEnv *env, jobject thiz, jbyteArray frame, jint frameLen) {
    decoder *d = find(env, thiz);
    jbyte *data;
    const unsigned char *buf;
    int len, i, pictures = 0;
    if (!d || !frame) return -1;
    len = (*env)->GetArrayLength(env, frame);
    if (frameLen < len) len = frameLen;
    data = (*env)->GetByteArrayElements(env, frame, NULL);
    buf = (const unsigned char *) data;
    for (i = 0; i + 3 < len; i++) {
        int start, end, type;
        if (!(buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1)) continue;
        start = i + 3;
        end = start;
        while (end + 2 < len && !(buf[end] == 0 && buf[end + 1] == 0 && (buf[end + 2] == 1 || buf[end + 2] == 0))) end++;
        if (end + 2 >= len) end = len;
        if (start >= end) continue;
        type = buf[start] & 0x1f;
        if (type == 7) {
            int w, h;
            if (parse_sps(buf + start, end - start, &w, &h)) { d->width = w; d->height = h; d->has_sps = 1; }
        } else if ((type == 1 || type == 5) && d->has_sps && start + 1 < end && (buf[start + 1] & 0x80)) {
            /* first_mb_in_slice == 0 (its ue(v) code is the single bit 1): a new picture */
            pictures++;
        }
        i = end - 1;
    }
    (*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);
    for (i = 0; i < pictures; i++) render(env, thiz, d);
    return pictures;
}
