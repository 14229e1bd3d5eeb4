/*
 * libmotocare: the native side of EventLogTrigger.
 *
 * Reading the device event log hands on to the platform's reader, android.util.EventLog.readEvents;
 * the buffer statistics that EventLogTrigger asks for are computed from what the last read returned.
 */
#include <jni.h>

/* The device's event log buffer size; no API gives it, so this constant stands in for it. */
#define EVENT_BUFFER_SIZE (256 * 1024)
/* Bytes a log entry takes besides its payload (the logger's entry header and the tag). */
#define EVENT_HEADER_SIZE 24

enum { PARAM_MAX_SIZE = 0, PARAM_CUR_SIZE = 1, PARAM_OLDEST_MS = 2, PARAM_SANITY_ERRORS = 3 };

static jlong sCurSize;
static jlong sOldestMs;
static jlong sSanityErrors;

JNIEXPORT void JNICALL
Java_com_motorola_motocare_trigger_EventLogTrigger_nativeInit(JNIEnv *env, jobject thiz)
{
    sCurSize = 0;
    sOldestMs = 0;
    sSanityErrors = 0;
}

JNIEXPORT void JNICALL
Java_com_motorola_motocare_trigger_EventLogTrigger_nativeReadEvents(JNIEnv *env, jobject thiz,
        jintArray tags, jobject output)
{
    jclass eventLog = (*env)->FindClass(env, "android/util/EventLog");
    jmethodID readEvents = eventLog == NULL ? NULL
            : (*env)->GetStaticMethodID(env, eventLog, "readEvents", "([ILjava/util/Collection;)V");
    if (readEvents == NULL) {
        return;
    }
    /* An IOException thrown by the reader stays pending and reaches the Java caller. */
    (*env)->CallStaticVoidMethod(env, eventLog, readEvents, tags, output);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }

    jclass collection = (*env)->FindClass(env, "java/util/Collection");
    jclass event = (*env)->FindClass(env, "android/util/EventLog$Event");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID toArray = (*env)->GetMethodID(env, collection, "toArray", "()[Ljava/lang/Object;");
    jmethodID getTimeNanos = (*env)->GetMethodID(env, event, "getTimeNanos", "()J");
    jmethodID getData = (*env)->GetMethodID(env, event, "getData", "()Ljava/lang/Object;");
    jobjectArray events = (jobjectArray) (*env)->CallObjectMethod(env, output, toArray);
    if (events == NULL) {
        return;
    }

    jsize count = (*env)->GetArrayLength(env, events);
    jlong size = 0;
    jlong oldest = 0;
    jlong previous = 0;
    for (jsize i = 0; i < count; i++) {
        jobject ev = (*env)->GetObjectArrayElement(env, events, i);
        jlong timeMs = (*env)->CallLongMethod(env, ev, getTimeNanos) / 1000000;
        jobject data = (*env)->CallObjectMethod(env, ev, getData);
        size += EVENT_HEADER_SIZE;
        if (data != NULL && (*env)->IsInstanceOf(env, data, string)) {
            size += (*env)->GetStringUTFLength(env, (jstring) data);
        } else if (data != NULL) {
            size += sizeof(jlong);
        }
        /* Entries are stored in time order: one older than its predecessor is a sanity error. */
        if (timeMs < previous) {
            sSanityErrors++;
        }
        previous = timeMs;
        if (oldest == 0 || timeMs < oldest) {
            oldest = timeMs;
        }
        (*env)->DeleteLocalRef(env, data);
        (*env)->DeleteLocalRef(env, ev);
    }
    sCurSize = size;
    sOldestMs = oldest;
}

JNIEXPORT jlong JNICALL
Java_com_motorola_motocare_trigger_EventLogTrigger_nativeGetEventParam(JNIEnv *env, jobject thiz,
        jint paramId)
{
    jlong errors;
    switch (paramId) {
        case PARAM_MAX_SIZE:
            return EVENT_BUFFER_SIZE;
        case PARAM_CUR_SIZE:
            return sCurSize;
        case PARAM_OLDEST_MS:
            return sOldestMs;
        case PARAM_SANITY_ERRORS:
            /* Counted since the last call. */
            errors = sSanityErrors;
            sSanityErrors = 0;
            return errors;
        default:
            return -1;
    }
}
