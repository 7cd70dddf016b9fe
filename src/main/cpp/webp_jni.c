/* JNI side of net.raltevan.stickit.WebpNative: libwebp's animation encoder and decoder.
 * Pixels cross as Java ints, 0xAARRGGBB, not premultiplied. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <webp/encode.h>
#include <webp/mux.h>
#include <webp/demux.h>

#define FN(name) Java_net_raltevan_stickit_WebpNative_##name

typedef struct { WebPAnimEncoder *enc; int w, h; } Enc;
typedef struct { WebPAnimDecoder *dec; uint8_t *data; int w, h; } Dec;

JNIEXPORT jlong JNICALL FN(encOpen)(JNIEnv *env, jobject self, jint w, jint h, jboolean loop) {
    WebPAnimEncoderOptions opt;
    if (!WebPAnimEncoderOptionsInit(&opt)) return 0;
    opt.anim_params.loop_count = loop ? 0 : 1;
    WebPAnimEncoder *enc = WebPAnimEncoderNew(w, h, &opt);
    if (!enc) return 0;
    Enc *e = malloc(sizeof(Enc));
    e->enc = enc; e->w = w; e->h = h;
    return (jlong)(intptr_t)e;
}

JNIEXPORT jboolean JNICALL FN(encAdd)(JNIEnv *env, jobject self, jlong handle, jintArray argb,
                                      jint timestampMs, jfloat quality, jint method) {
    Enc *e = (Enc *)(intptr_t)handle;
    if ((*env)->GetArrayLength(env, argb) < e->w * e->h) return JNI_FALSE;
    WebPConfig config;
    WebPPicture pic;
    if (!WebPConfigInit(&config) || !WebPPictureInit(&pic)) return JNI_FALSE;
    config.quality = quality;
    config.method = method;
    pic.use_argb = 1;
    pic.width = e->w;
    pic.height = e->h;
    if (!WebPPictureAlloc(&pic)) return JNI_FALSE;
    /* WebP's argb words are laid out as Java's colour ints. */
    (*env)->GetIntArrayRegion(env, argb, 0, e->w * e->h, (jint *)pic.argb);
    int ok = WebPAnimEncoderAdd(e->enc, &pic, timestampMs, &config);
    WebPPictureFree(&pic);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL FN(encFinish)(JNIEnv *env, jobject self, jlong handle, jint endMs) {
    Enc *e = (Enc *)(intptr_t)handle;
    WebPData out;
    WebPDataInit(&out);
    if (!WebPAnimEncoderAdd(e->enc, NULL, endMs, NULL) || !WebPAnimEncoderAssemble(e->enc, &out))
        return NULL;
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)out.size);
    if (bytes) (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)out.size, (const jbyte *)out.bytes);
    WebPDataClear(&out);
    return bytes;
}

JNIEXPORT void JNICALL FN(encClose)(JNIEnv *env, jobject self, jlong handle) {
    Enc *e = (Enc *)(intptr_t)handle;
    WebPAnimEncoderDelete(e->enc);
    free(e);
}

JNIEXPORT jlong JNICALL FN(decOpen)(JNIEnv *env, jobject self, jbyteArray bytes) {
    jsize n = (*env)->GetArrayLength(env, bytes);
    Dec *d = calloc(1, sizeof(Dec));
    d->data = malloc(n > 0 ? n : 1); /* the decoder reads from it until decClose */
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)d->data);
    WebPData data = { d->data, (size_t)n };
    WebPAnimDecoderOptions opt;
    WebPAnimDecoderOptionsInit(&opt);
    opt.color_mode = MODE_BGRA; /* little-endian 0xAARRGGBB, not premultiplied */
    d->dec = WebPAnimDecoderNew(&data, &opt);
    WebPAnimInfo info;
    if (!d->dec || !WebPAnimDecoderGetInfo(d->dec, &info)) {
        WebPAnimDecoderDelete(d->dec);
        free(d->data);
        free(d);
        return 0;
    }
    d->w = info.canvas_width;
    d->h = info.canvas_height;
    return (jlong)(intptr_t)d;
}

JNIEXPORT jintArray JNICALL FN(decInfo)(JNIEnv *env, jobject self, jlong handle) {
    Dec *d = (Dec *)(intptr_t)handle;
    WebPAnimInfo info;
    WebPAnimDecoderGetInfo(d->dec, &info);
    jint v[3] = { (jint)info.canvas_width, (jint)info.canvas_height, (jint)info.frame_count };
    jintArray out = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, out, 0, 3, v);
    return out;
}

/* Fills argb with the next whole canvas; returns the frame's end time in ms, -1 at the end. */
JNIEXPORT jint JNICALL FN(decNext)(JNIEnv *env, jobject self, jlong handle, jintArray argb) {
    Dec *d = (Dec *)(intptr_t)handle;
    uint8_t *buf;
    int ts;
    if (!WebPAnimDecoderHasMoreFrames(d->dec) || !WebPAnimDecoderGetNext(d->dec, &buf, &ts))
        return -1;
    if ((*env)->GetArrayLength(env, argb) < d->w * d->h) return -1;
    (*env)->SetIntArrayRegion(env, argb, 0, d->w * d->h, (const jint *)buf);
    return ts;
}

JNIEXPORT void JNICALL FN(decClose)(JNIEnv *env, jobject self, jlong handle) {
    Dec *d = (Dec *)(intptr_t)handle;
    WebPAnimDecoderDelete(d->dec);
    free(d->data);
    free(d);
}
