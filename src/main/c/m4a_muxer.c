/*
 * Native half of com.valreVel.media.M4AMuxer: writes an MPEG-4 audio file (.m4a) with one
 * ALAC track, its iTunes tags and cover art. The samples go to mdat as they come; the index
 * (moov) is written when the file is closed.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "com_valreVel_media_M4AMuxer.h"

#define FOURCC(s) ((uint32_t)(s)[0] << 24 | (uint32_t)(s)[1] << 16 | (uint32_t)(s)[2] << 8 | (uint32_t)(s)[3])

/* A growing byte buffer that boxes are built in. */
typedef struct {
    uint8_t *data;
    size_t size;
    size_t capacity;
} Buffer;

typedef struct {
    FILE *file;
    uint32_t sampleRate;
    Buffer config;      /* the 24-byte ALAC config */
    long mdatOffset;
    uint32_t sampleCount;
    uint32_t duration;  /* in samples of the sample rate */
    Buffer sizes;       /* stsz entries */
    Buffer durations;   /* stts entries: runs of samples of one duration */
    uint32_t lastDuration;
    uint32_t runLength;
    Buffer tags;        /* ilst items */
} Muxer;

static void put(Buffer *b, const void *data, size_t size) {
    if (b->size + size > b->capacity) {
        b->capacity = (b->size + size) * 2;
        b->data = realloc(b->data, b->capacity);
    }
    memcpy(b->data + b->size, data, size);
    b->size += size;
}

static void set32(Buffer *b, size_t at, uint32_t v) {
    uint8_t bytes[4] = { v >> 24, v >> 16, v >> 8, v };
    memcpy(b->data + at, bytes, 4);
}

static void put32(Buffer *b, uint32_t v) {
    put(b, "\0\0\0\0", 4);
    set32(b, b->size - 4, v);
}

static void put16(Buffer *b, uint32_t v) {
    uint8_t bytes[2] = { v >> 8, v };
    put(b, bytes, 2);
}

static void zeros(Buffer *b, size_t count) {
    while (count-- > 0) {
        put(b, "", 1);
    }
}

/* Starts a box; end() fills in its size. */
static size_t begin(Buffer *b, uint32_t type) {
    size_t at = b->size;
    put32(b, 0);
    put32(b, type);
    return at;
}

static size_t beginFull(Buffer *b, uint32_t type, uint32_t versionAndFlags) {
    size_t at = begin(b, type);
    put32(b, versionAndFlags);
    return at;
}

static void end(Buffer *b, size_t at) {
    set32(b, at, b->size - at);
}

static void putMatrix(Buffer *b) {
    static const uint32_t unity[9] = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
    for (int i = 0; i < 9; i++) {
        put32(b, unity[i]);
    }
}

static jfieldID handleField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeHandle", "J");
}

static Muxer *getMuxer(JNIEnv *env, jobject self) {
    return (Muxer *)(intptr_t)(*env)->GetLongField(env, self, handleField(env, self));
}

static void setMuxer(JNIEnv *env, jobject self, Muxer *m) {
    (*env)->SetLongField(env, self, handleField(env, self), (jlong)(intptr_t)m);
}

static int writeBuffer(Muxer *m, Buffer *b) {
    return fwrite(b->data, 1, b->size, m->file) == b->size;
}

/* The sample table of the ALAC track. */
static void putSampleTable(Muxer *m, Buffer *b) {
    /* channels and bit depth as the ALAC config gives them */
    uint32_t channels = m->config.size >= 24 ? m->config.data[9] : 2;
    uint32_t bitDepth = m->config.size >= 24 ? m->config.data[5] : 16;
    size_t stbl = begin(b, FOURCC("stbl"));

    size_t stsd = beginFull(b, FOURCC("stsd"), 0);
    put32(b, 1);
    size_t entry = begin(b, FOURCC("alac"));
    zeros(b, 6);
    put16(b, 1);          /* data reference index */
    zeros(b, 8);
    put16(b, channels);
    put16(b, bitDepth);
    zeros(b, 4);
    put32(b, m->sampleRate << 16);
    size_t alac = beginFull(b, FOURCC("alac"), 0);
    put(b, m->config.data, m->config.size);
    end(b, alac);
    end(b, entry);
    end(b, stsd);

    size_t stts = beginFull(b, FOURCC("stts"), 0);
    put32(b, m->durations.size / 8);
    put(b, m->durations.data, m->durations.size);
    end(b, stts);

    /* all samples in one chunk */
    size_t stsc = beginFull(b, FOURCC("stsc"), 0);
    put32(b, 1);
    put32(b, 1);
    put32(b, m->sampleCount);
    put32(b, 1);
    end(b, stsc);

    size_t stsz = beginFull(b, FOURCC("stsz"), 0);
    put32(b, 0);
    put32(b, m->sampleCount);
    put(b, m->sizes.data, m->sizes.size);
    end(b, stsz);

    size_t stco = beginFull(b, FOURCC("stco"), 0);
    put32(b, 1);
    put32(b, m->mdatOffset + 8);
    end(b, stco);

    end(b, stbl);
}

static void putMoov(Muxer *m, Buffer *b) {
    size_t moov = begin(b, FOURCC("moov"));

    size_t mvhd = beginFull(b, FOURCC("mvhd"), 0);
    zeros(b, 8);          /* creation and modification time */
    put32(b, m->sampleRate);
    put32(b, m->duration);
    put32(b, 0x10000);    /* rate 1.0 */
    put16(b, 0x100);      /* volume 1.0 */
    zeros(b, 10);
    putMatrix(b);
    zeros(b, 24);
    put32(b, 2);          /* next track ID */
    end(b, mvhd);

    size_t trak = begin(b, FOURCC("trak"));
    size_t tkhd = beginFull(b, FOURCC("tkhd"), 7);  /* enabled, in movie, in preview */
    zeros(b, 8);
    put32(b, 1);          /* track ID */
    zeros(b, 4);
    put32(b, m->duration);
    zeros(b, 12);         /* reserved, layer, alternate group */
    put16(b, 0x100);
    zeros(b, 2);
    putMatrix(b);
    zeros(b, 8);          /* width, height */
    end(b, tkhd);

    size_t mdia = begin(b, FOURCC("mdia"));
    size_t mdhd = beginFull(b, FOURCC("mdhd"), 0);
    zeros(b, 8);
    put32(b, m->sampleRate);
    put32(b, m->duration);
    put16(b, 0x55c4);     /* language "und" */
    zeros(b, 2);
    end(b, mdhd);
    size_t hdlr = beginFull(b, FOURCC("hdlr"), 0);
    zeros(b, 4);
    put32(b, FOURCC("soun"));
    zeros(b, 12);
    put(b, "SoundHandler", 13);
    end(b, hdlr);
    size_t minf = begin(b, FOURCC("minf"));
    size_t smhd = beginFull(b, FOURCC("smhd"), 0);
    zeros(b, 4);
    end(b, smhd);
    size_t dinf = begin(b, FOURCC("dinf"));
    size_t dref = beginFull(b, FOURCC("dref"), 0);
    put32(b, 1);
    end(b, beginFull(b, FOURCC("url "), 1));  /* the data is in this file */
    end(b, dref);
    end(b, dinf);
    putSampleTable(m, b);
    end(b, minf);
    end(b, mdia);
    end(b, trak);

    size_t udta = begin(b, FOURCC("udta"));
    size_t meta = beginFull(b, FOURCC("meta"), 0);
    size_t metaHdlr = beginFull(b, FOURCC("hdlr"), 0);
    zeros(b, 4);
    put32(b, FOURCC("mdir"));
    put32(b, FOURCC("appl"));
    zeros(b, 9);
    end(b, metaHdlr);
    size_t ilst = begin(b, FOURCC("ilst"));
    put(b, m->tags.data, m->tags.size);
    end(b, ilst);
    end(b, meta);
    end(b, udta);

    end(b, moov);
}

/* Adds an ilst item: a box of type id holding a 'data' box of the given type. */
static void addTag(Muxer *m, uint32_t id, uint32_t type, const void *data, size_t size) {
    size_t item = begin(&m->tags, id);
    size_t box = begin(&m->tags, FOURCC("data"));
    put32(&m->tags, type);
    put32(&m->tags, 0);   /* locale */
    put(&m->tags, data, size);
    end(&m->tags, box);
    end(&m->tags, item);
}

JNIEXPORT void JNICALL Java_com_valreVel_media_M4AMuxer_nativeCreate(JNIEnv *env, jobject self) {
    setMuxer(env, self, calloc(1, sizeof(Muxer)));
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeOpen(JNIEnv *env, jobject self,
        jstring path, jint type, jint sampleRate) {
    Muxer *m = getMuxer(env, self);
    if ((uint32_t)type != FOURCC("alac")) {
        return JNI_FALSE;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    m->file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    m->sampleRate = sampleRate;
    return m->file != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetDecoderSpecificInfo(JNIEnv *env,
        jobject self, jbyteArray info) {
    Muxer *m = getMuxer(env, self);
    jsize size = (*env)->GetArrayLength(env, info);
    m->config.size = 0;
    zeros(&m->config, size);
    (*env)->GetByteArrayRegion(env, info, 0, size, (jbyte *)m->config.data);
    return JNI_TRUE;
}

/* Every sample's duration comes with nativeWriteSamples, so there is nothing to keep. */
JNIEXPORT void JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetFixedFrameDuration(JNIEnv *env,
        jobject self, jint duration) {
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetTag(JNIEnv *env, jobject self,
        jint id, jint type, jbyteArray data, jint length) {
    Muxer *m = getMuxer(env, self);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    addTag(m, id, type, bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetGenreTag(JNIEnv *env, jobject self,
        jint genre) {
    uint8_t value[2] = { genre >> 8, genre };
    addTag(getMuxer(env, self), FOURCC("gnre"), 0, value, 2);
    return JNI_TRUE;
}

/* Writes ftyp and starts mdat, whose size is filled in on close. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeBeginWrite(JNIEnv *env, jobject self) {
    Muxer *m = getMuxer(env, self);
    Buffer b = { 0 };
    size_t ftyp = begin(&b, FOURCC("ftyp"));
    put(&b, "M4A \0\0\0\0M4A mp42isom", 20);
    end(&b, ftyp);
    m->mdatOffset = b.size;
    begin(&b, FOURCC("mdat"));
    int written = writeBuffer(m, &b);
    free(b.data);
    return written;
}

/* Appends one sample of size bytes lasting duration samples. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeWriteSamples(JNIEnv *env, jobject self,
        jbyteArray samples, jint size, jint duration) {
    Muxer *m = getMuxer(env, self);
    jbyte *bytes = (*env)->GetByteArrayElements(env, samples, NULL);
    size_t written = fwrite(bytes, 1, size, m->file);
    (*env)->ReleaseByteArrayElements(env, samples, bytes, JNI_ABORT);
    if (written != (size_t)size) {
        return JNI_FALSE;
    }
    put32(&m->sizes, size);
    if (m->sampleCount > 0 && (uint32_t)duration == m->lastDuration) {
        set32(&m->durations, m->durations.size - 8, ++m->runLength);
    } else {
        m->runLength = 1;
        put32(&m->durations, 1);
        put32(&m->durations, duration);
        m->lastDuration = duration;
    }
    m->sampleCount++;
    m->duration += duration;
    return JNI_TRUE;
}

/* Writes the index, closes the file and frees the native state. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeClose(JNIEnv *env, jobject self,
        jboolean aborting) {
    Muxer *m = getMuxer(env, self);
    int ok = 1;
    if (m->file != NULL) {
        Buffer b = { 0 };
        long mdatEnd = ftell(m->file);
        put32(&b, mdatEnd - m->mdatOffset);
        ok = fseek(m->file, m->mdatOffset, SEEK_SET) == 0 && writeBuffer(m, &b)
                && fseek(m->file, mdatEnd, SEEK_SET) == 0;
        b.size = 0;
        putMoov(m, &b);
        ok = ok && writeBuffer(m, &b);
        ok = fclose(m->file) == 0 && ok;
        free(b.data);
    }
    free(m->config.data);
    free(m->sizes.data);
    free(m->durations.data);
    free(m->tags.data);
    free(m);
    setMuxer(env, self, NULL);
    return ok;
}
