/*
 * Native half of com.valreVel.util.Salut: registers DNS-SD services through the Bonjour-compatible
 * dns_sd API (on Debian, avahi's compatibility library, talking to avahi-daemon).
 */
#include <dns_sd.h>
#include <arpa/inet.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <unistd.h>

#include "com_valreVel_util_Salut.h"

/* The registrations whose results are processed. */
typedef struct {
    DNSServiceRef *refs;
    int count;
} Registrations;

static jfieldID handleField(JNIEnv *env, jobject object) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), "mNativeHandle", "J");
}

static Registrations *getRegistrations(JNIEnv *env, jobject self) {
    return (Registrations *)(intptr_t)(*env)->GetLongField(env, self, handleField(env, self));
}

static jlong createRegistrations(JNIEnv *env, jobject self) {
    jlong handle = (jlong)(intptr_t)calloc(1, sizeof(Registrations));
    (*env)->SetLongField(env, self, handleField(env, self), handle);
    return handle;
}

static jobject getField(JNIEnv *env, jobject object, const char *name, const char *signature) {
    return (*env)->GetObjectField(env, object,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, signature));
}

static void DNSSD_API registered(DNSServiceRef ref, DNSServiceFlags flags, DNSServiceErrorType error,
        const char *name, const char *type, const char *domain, void *context) {
    if (error != kDNSServiceErr_NoError) {
        fprintf(stderr, "Salut: registering %s failed: %d\n", name, error);
    }
}

JNIEXPORT jlong JNICALL Java_com_valreVel_util_Salut_nativeCreate(JNIEnv *env, jobject self) {
    return createRegistrations(env, self);
}

/* dns_sd connects to the daemon with each registration; the state is made anew after a close. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_util_Salut_nativeInit(JNIEnv *env, jobject self) {
    return getRegistrations(env, self) != NULL || createRegistrations(env, self) != 0;
}

/* Ends the registrations still held and frees the state. */
JNIEXPORT void JNICALL Java_com_valreVel_util_Salut_nativeClose(JNIEnv *env, jobject self) {
    Registrations *r = getRegistrations(env, self);
    while (r->count > 0) {
        DNSServiceRefDeallocate(r->refs[--r->count]);
    }
    free(r->refs);
    free(r);
    (*env)->SetLongField(env, self, handleField(env, self), 0);
}

/* Waits up to timeoutMillis for the registrations' results and processes them. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_util_Salut_nativeProcessEvents(JNIEnv *env, jobject self,
        jint timeoutMillis) {
    Registrations *r = getRegistrations(env, self);
    if (r->count == 0) {
        usleep(timeoutMillis * 1000);
        return JNI_FALSE;
    }
    fd_set fds;
    int maxFd = -1;
    FD_ZERO(&fds);
    for (int i = 0; i < r->count; i++) {
        int fd = DNSServiceRefSockFD(r->refs[i]);
        FD_SET(fd, &fds);
        maxFd = fd > maxFd ? fd : maxFd;
    }
    struct timeval timeout = { timeoutMillis / 1000, (timeoutMillis % 1000) * 1000 };
    if (select(maxFd + 1, &fds, NULL, NULL, &timeout) <= 0) {
        return JNI_FALSE;
    }
    for (int i = 0; i < r->count; i++) {
        if (FD_ISSET(DNSServiceRefSockFD(r->refs[i]), &fds)) {
            DNSServiceProcessResult(r->refs[i]);
        }
    }
    return JNI_TRUE;
}

/* Registers the service's name, type, port and TXT records; keeps the registration in its handle. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_util_Salut_nativeRegisterService(JNIEnv *env, jobject self,
        jobject info) {
    Registrations *r = getRegistrations(env, self);
    jstring name = getField(env, info, "name", "Ljava/lang/String;");
    jstring type = getField(env, info, "type", "Ljava/lang/String;");
    jobjectArray records = getField(env, info, "txtRecords", "[Ljava/lang/String;");
    jint port = (*env)->GetIntField(env, info,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "port", "I"));

    /* TXT record data: each string after its length byte */
    uint8_t txt[1024];
    size_t txtLength = 0;
    for (jsize i = 0; i < (*env)->GetArrayLength(env, records); i++) {
        jstring record = (*env)->GetObjectArrayElement(env, records, i);
        const char *text = (*env)->GetStringUTFChars(env, record, NULL);
        size_t length = strlen(text);
        if (length <= 255 && txtLength + 1 + length <= sizeof(txt)) {
            txt[txtLength++] = length;
            memcpy(txt + txtLength, text, length);
            txtLength += length;
        }
        (*env)->ReleaseStringUTFChars(env, record, text);
    }

    const char *nameText = (*env)->GetStringUTFChars(env, name, NULL);
    const char *typeText = (*env)->GetStringUTFChars(env, type, NULL);
    DNSServiceRef ref;
    DNSServiceErrorType error = DNSServiceRegister(&ref, 0, 0, nameText, typeText, NULL, NULL,
            htons(port), txtLength, txt, registered, NULL);
    (*env)->ReleaseStringUTFChars(env, name, nameText);
    (*env)->ReleaseStringUTFChars(env, type, typeText);
    if (error != kDNSServiceErr_NoError) {
        return JNI_FALSE;
    }
    r->refs = realloc(r->refs, (r->count + 1) * sizeof(DNSServiceRef));
    r->refs[r->count++] = ref;
    (*env)->SetLongField(env, info, handleField(env, info), (jlong)(intptr_t)ref);
    return JNI_TRUE;
}

/* Ends the service's registration. */
JNIEXPORT void JNICALL Java_com_valreVel_util_Salut_nativeUnregisterService(JNIEnv *env, jobject self,
        jobject info) {
    Registrations *r = getRegistrations(env, self);
    DNSServiceRef ref = (DNSServiceRef)(intptr_t)(*env)->GetLongField(env, info, handleField(env, info));
    for (int i = 0; i < r->count; i++) {
        if (r->refs[i] == ref) {
            r->refs[i] = r->refs[--r->count];
            DNSServiceRefDeallocate(ref);
            break;
        }
    }
    (*env)->SetLongField(env, info, handleField(env, info), 0);
}
