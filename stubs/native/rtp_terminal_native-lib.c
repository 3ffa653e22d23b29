/* Stand-in for librtp_terminal_native-lib.so behind com.velvirio.sc_rtp_terminal.RtpTerminalNative
 * (as RtpTerminalMultiManager drives it). Each terminal owns a local UDP socket on a free port; it
 * sends the pre-info packet (F5 00 len <channel id> 00) and the app's Annex-B video as H.264 RTP
 * (PT 98, FU-A above 1188 bytes) to the server, over UDP or, for transmission type 1, over a TCP
 * connection with 24 00 len framing; it reads RTP back, rebuilds NAL units (single, STAP-A,
 * FU-A) and hands each one, with a start code, to receivedCodecPacket(data, size, pt, timestamp). */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_FRAME (1024 * 1024)

typedef struct {
    jobject callback;
    int udp, tcp;
    int use_tcp;
    struct sockaddr_in server;
    int has_server;
    char channel[256];
    volatile int receiving;
    int has_thread;
    pthread_t thread;
    pthread_mutex_t send_lock;
    uint16_t seq;
    uint32_t ssrc;
    int payload;
    int rtt;
    uint8_t *frame;
    int frame_len;
} terminal;

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

#define T ((terminal *) (intptr_t) id)

JNIEXPORT jlong JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_createTerminal(JNIEnv *env, jobject thiz, jobject callback) {
    terminal *t = calloc(1, sizeof(terminal));
    struct timeval now;
    if (!t) return 0;
    t->callback = (*env)->NewGlobalRef(env, callback);
    t->udp = -1;
    t->tcp = -1;
    gettimeofday(&now, NULL);
    t->ssrc = (uint32_t) (now.tv_usec ^ (intptr_t) t);
    t->seq = (uint16_t) now.tv_usec;
    t->frame = malloc(MAX_FRAME);
    pthread_mutex_init(&t->send_lock, NULL);
    return (jlong) (intptr_t) t;
}

static void stop_receiving(terminal *t) {
    t->receiving = 0;
    if (t->has_thread) {
        pthread_join(t->thread, NULL);
        t->has_thread = 0;
    }
}

JNIEXPORT void JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_freeTerminal(JNIEnv *env, jobject thiz, jlong id) {
    if (!id) return;
    stop_receiving(T);
    if (T->udp >= 0) close(T->udp);
    if (T->tcp >= 0) close(T->tcp);
    (*env)->DeleteGlobalRef(env, T->callback);
    pthread_mutex_destroy(&T->send_lock);
    free(T->frame);
    free(T);
}

JNIEXPORT jint JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_setVideoInfo(JNIEnv *env, jobject thiz, jlong id,
        jstring serverIp, jint serverPort, jint onlyVideo, jint isTcp, jint historyWork, jint nackWindow, jint repeatFlag,
        jint globalLost, jint globalWindow, jint fecSwitch, jint fecMode, jint sr, jint sc, jint fecWindow, jint resendFlag,
        jint extendFlag) {
    const char *ip;
    int ok;
    if (!serverIp) return -1;
    ip = (*env)->GetStringUTFChars(env, serverIp, NULL);
    memset(&T->server, 0, sizeof(T->server));
    T->server.sin_family = AF_INET;
    T->server.sin_port = htons((uint16_t) serverPort);
    ok = inet_pton(AF_INET, ip, &T->server.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, serverIp, ip);
    T->has_server = ok;
    T->use_tcp = isTcp;
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_setDraPack(JNIEnv *env, jobject thiz, jlong id, jstring channelId) {
    const char *s;
    if (!channelId) return -1;
    s = (*env)->GetStringUTFChars(env, channelId, NULL);
    strncpy(T->channel, s, sizeof(T->channel) - 1);
    (*env)->ReleaseStringUTFChars(env, channelId, s);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_createSocket(JNIEnv *env, jobject thiz, jlong id) {
    struct sockaddr_in local;
    struct timeval tv = {0, 200000};
    if (T->udp >= 0) return 0;
    T->udp = socket(AF_INET, SOCK_DGRAM, 0);
    if (T->udp < 0) return -1;
    memset(&local, 0, sizeof(local));
    local.sin_family = AF_INET;
    local.sin_addr.s_addr = htonl(INADDR_ANY);
    if (bind(T->udp, (struct sockaddr *) &local, sizeof(local)) < 0) {
        close(T->udp);
        T->udp = -1;
        return -1;
    }
    setsockopt(T->udp, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_getLocalSocketPort(JNIEnv *env, jobject thiz, jlong id) {
    struct sockaddr_in local;
    socklen_t len = sizeof(local);
    if (T->udp < 0 || getsockname(T->udp, (struct sockaddr *) &local, &len) < 0) return -1;
    return ntohs(local.sin_port);
}

/* TCP: one connection to the server, made when the transmission type says TCP. */
JNIEXPORT jint JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_setTransmissionType(JNIEnv *env, jobject thiz, jlong id, jint tvalue) {
    struct timeval tv = {0, 200000};
    T->use_tcp = tvalue;
    if (!tvalue) return 0;
    if (!T->has_server) return -1;
    if (T->tcp >= 0) {
        close(T->tcp);
        T->tcp = -1;
    }
    T->tcp = socket(AF_INET, SOCK_STREAM, 0);
    if (T->tcp < 0) return -1;
    if (connect(T->tcp, (struct sockaddr *) &T->server, sizeof(T->server)) < 0) {
        close(T->tcp);
        T->tcp = -1;
        return -1;
    }
    setsockopt(T->tcp, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    return 0;
}

static int send_raw(terminal *t, const uint8_t *data, int len, int framed) {
    int r;
    pthread_mutex_lock(&t->send_lock);
    if (t->use_tcp && t->tcp >= 0) {
        uint8_t head[4];
        head[0] = framed ? 0x24 : data[0];
        head[1] = framed ? 0 : data[1];
        head[2] = (uint8_t) ((framed ? len : len - 4) >> 8);
        head[3] = (uint8_t) (framed ? len : len - 4);
        r = (int) send(t->tcp, head, 4, MSG_NOSIGNAL);
        if (r == 4) r = (int) send(t->tcp, framed ? data : data + 4, framed ? len : len - 4, MSG_NOSIGNAL);
    } else if (t->udp >= 0 && t->has_server) {
        r = (int) sendto(t->udp, data, len, 0, (struct sockaddr *) &t->server, sizeof(t->server));
    } else {
        r = -1;
    }
    pthread_mutex_unlock(&t->send_lock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_sendPreInfo(JNIEnv *env, jobject thiz, jlong id) {
    uint8_t buf[300];
    int n = (int) strlen(T->channel) + 1;
    buf[0] = 0xF5;
    buf[1] = 0;
    buf[2] = (uint8_t) (n >> 8);
    buf[3] = (uint8_t) n;
    memcpy(buf + 4, T->channel, n);
    return send_raw(T, buf, 4 + n, 0) < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_updateVideoSource(JNIEnv *env, jobject thiz, jlong id) {
    Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_sendPreInfo(env, thiz, id);
}

static void deliver(JNIEnv *env, terminal *t, jmethodID mid, const uint8_t *nal, int len, int pt, uint32_t ts) {
    jbyteArray arr = (*env)->NewByteArray(env, len + 4);
    static const jbyte start[4] = {0, 0, 0, 1};
    if (!arr) return;
    (*env)->SetByteArrayRegion(env, arr, 0, 4, start);
    (*env)->SetByteArrayRegion(env, arr, 4, len, (const jbyte *) nal);
    (*env)->CallVoidMethod(env, t->callback, mid, arr, len + 4, pt, (jlong) ts);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, arr);
}

static void on_rtp(JNIEnv *env, terminal *t, jmethodID mid, const uint8_t *p, int len) {
    int pt, type;
    uint32_t ts;
    const uint8_t *pl;
    int pl_len;
    if (len <= 12 || p[0] != 0x80) return;
    pt = p[1] & 0x7f;
    ts = ((uint32_t) p[4] << 24) | ((uint32_t) p[5] << 16) | ((uint32_t) p[6] << 8) | p[7];
    pl = p + 12;
    pl_len = len - 12;
    t->payload = pt;
    type = pl[0] & 0x1f;
    if (type >= 1 && type <= 23) {
        deliver(env, t, mid, pl, pl_len, pt, ts);
    } else if (type == 24) {
        int off = 1;
        while (off + 2 <= pl_len) {
            int n = (pl[off] << 8) | pl[off + 1];
            off += 2;
            if (off + n > pl_len) break;
            deliver(env, t, mid, pl + off, n, pt, ts);
            off += n;
        }
    } else if (type == 28 && pl_len > 2) {
        if (pl[1] & 0x80) {
            t->frame[0] = (uint8_t) ((pl[0] & 0xe0) | (pl[1] & 0x1f));
            t->frame_len = 1;
        }
        if (t->frame_len > 0 && t->frame_len + pl_len - 2 < MAX_FRAME) {
            memcpy(t->frame + t->frame_len, pl + 2, pl_len - 2);
            t->frame_len += pl_len - 2;
            if (pl[1] & 0x40) {
                deliver(env, t, mid, t->frame, t->frame_len, pt, ts);
                t->frame_len = 0;
            }
        }
    }
}

static int read_full(int fd, uint8_t *buf, int len, volatile int *running) {
    int got = 0;
    while (got < len && *running) {
        int r = (int) recv(fd, buf + got, len - got, 0);
        if (r == 0) return -1;
        if (r < 0) {
            if (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) continue;
            return -1;
        }
        got += r;
    }
    return got == len ? 0 : -1;
}

static void *receive_loop(void *arg) {
    terminal *t = arg;
    JNIEnv *env;
    jclass cls;
    jmethodID mid;
    uint8_t buf[2048];
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK) return NULL;
    cls = (*env)->GetObjectClass(env, t->callback);
    mid = (*env)->GetMethodID(env, cls, "receivedCodecPacket", "([BIIJ)V");
    while (mid && t->receiving) {
        if (t->use_tcp && t->tcp >= 0) {
            uint8_t head[4];
            int n;
            if (read_full(t->tcp, head, 4, &t->receiving) < 0) break;
            n = (head[2] << 8) | head[3];
            if (n > (int) sizeof(buf) || read_full(t->tcp, buf, n, &t->receiving) < 0) break;
            if (head[0] == 0x24) on_rtp(env, t, mid, buf, n);
        } else if (t->udp >= 0) {
            int n = (int) recv(t->udp, buf, sizeof(buf), 0);
            if (n > 0) on_rtp(env, t, mid, buf, n);
        } else {
            usleep(200000);
        }
    }
    (*env)->DeleteLocalRef(env, cls);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_startReceivingVideo(JNIEnv *env, jobject thiz, jlong id) {
    if (T->has_thread) return;
    T->receiving = 1;
    if (pthread_create(&T->thread, NULL, receive_loop, T) == 0) T->has_thread = 1;
    else T->receiving = 0;
}

JNIEXPORT void JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_stopReceivingVideo(JNIEnv *env, jobject thiz, jlong id) {
    stop_receiving(T);
}

static void send_rtp(terminal *t, const uint8_t *payload, int len, uint32_t ts, int marker) {
    uint8_t pkt[1300];
    pkt[0] = 0x80;
    pkt[1] = (uint8_t) ((marker ? 0x80 : 0) | 98);
    pkt[2] = (uint8_t) (t->seq >> 8);
    pkt[3] = (uint8_t) t->seq;
    t->seq++;
    pkt[4] = (uint8_t) (ts >> 24); pkt[5] = (uint8_t) (ts >> 16); pkt[6] = (uint8_t) (ts >> 8); pkt[7] = (uint8_t) ts;
    pkt[8] = (uint8_t) (t->ssrc >> 24); pkt[9] = (uint8_t) (t->ssrc >> 16); pkt[10] = (uint8_t) (t->ssrc >> 8); pkt[11] = (uint8_t) t->ssrc;
    memcpy(pkt + 12, payload, len);
    send_raw(t, pkt, 12 + len, 1);
}

/* One NAL as RTP: a single packet up to 1188 bytes, FU-A fragments above. */
static void send_nal(terminal *t, const uint8_t *nal, int len, uint32_t ts) {
    uint8_t frag[1190];
    int off = 1;
    if (len <= 1188) {
        send_rtp(t, nal, len, ts, 1);
        return;
    }
    while (off < len) {
        int n = len - off > 1186 ? 1186 : len - off;
        frag[0] = (uint8_t) ((nal[0] & 0xe0) | 28);
        frag[1] = (uint8_t) ((off == 1 ? 0x80 : 0) | (off + n == len ? 0x40 : 0) | (nal[0] & 0x1f));
        memcpy(frag + 2, nal + off, n);
        send_rtp(t, frag, n + 2, ts, off + n == len);
        off += n;
    }
}

JNIEXPORT void JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_sendVideoStream(JNIEnv *env, jobject thiz, jlong id, jbyteArray data, jint size) {
    jbyte *raw;
    const uint8_t *b;
    int len, i = 0, start = -1;
    struct timeval now;
    uint32_t ts;
    if (!data) return;
    len = (*env)->GetArrayLength(env, data);
    if (size < len) len = size;
    gettimeofday(&now, NULL);
    ts = (uint32_t) ((uint64_t) now.tv_sec * 90000 + (uint64_t) now.tv_usec * 9 / 100);
    raw = (*env)->GetByteArrayElements(env, data, NULL);
    b = (const uint8_t *) raw;
    while (i + 2 < len) {
        if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
            if (start >= 0) {
                int end = i;
                while (end > start && b[end - 1] == 0) end--;
                send_nal(T, b + start, end - start, ts);
            }
            i += 3;
            start = i;
        } else {
            i++;
        }
    }
    if (start < 0) start = 0;
    if (start < len) send_nal(T, b + start, len - start, ts);
    (*env)->ReleaseByteArrayElements(env, data, raw, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_setSendRtt(JNIEnv *env, jobject thiz, jlong id, jint rtt) {
    T->rtt = rtt;
}

JNIEXPORT jint JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_getReceivedVideoPayload(JNIEnv *env, jobject thiz, jlong id) {
    return T->payload;
}

JNIEXPORT jint JNICALL Java_com_velvirio_sc_1rtp_1terminal_RtpTerminalNative_getReceivedVideoCodecRate(JNIEnv *env, jobject thiz, jlong id) {
    return T->payload ? 90000 : 0;
}
