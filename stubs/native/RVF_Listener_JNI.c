/*
 * Stand-in for the robot's native listener library RVF_Listener_JNI, which talks to the robot's
 * vision daemon and can't be had here. It implements ListenerJNI's six natives as a transport of
 * datagrams over UDP on the loopback, to the port in the environment variable RVF_LISTENER_PORT
 * (default 47321), where the daemon stand-in (stubs/java/.../stub/VisionDaemon.java) listens.
 * Each datagram received is handed to ListenerJNI.eventNotify on a thread of its own.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define SLOTS 16
#define DEFAULT_PORT 47321

struct slot {
    int used;
    int fd;
    jobject listener;
    pthread_t thread;
    volatile int running;
    int started;
};

static JavaVM *vm;
static struct slot slots[SLOTS + 1];
static pthread_mutex_t slots_lock = PTHREAD_MUTEX_INITIALIZER;

static struct slot *get_slot(jint handle) {
    return (handle > 0 && handle <= SLOTS && slots[handle].used) ? &slots[handle] : NULL;
}

static void send_message(jint handle, const char *prefix, const char *text, const char *suffix) {
    struct slot *s = get_slot(handle);
    char message[1024];
    if (s == NULL) return;
    snprintf(message, sizeof message, "%s%s%s", prefix, text, suffix);
    send(s->fd, message, strlen(message), 0);
}

static void *receive_loop(void *arg) {
    struct slot *s = arg;
    JNIEnv *env;
    char buffer[65536];
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    jmethodID notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->listener),
                                           "eventNotify", "(Ljava/lang/String;)V");
    while (s->running) {
        ssize_t n = recv(s->fd, buffer, sizeof buffer - 1, 0);
        if (n <= 0) continue;
        buffer[n] = '\0';
        jstring event = (*env)->NewStringUTF(env, buffer);
        (*env)->CallVoidMethod(env, s->listener, notify, event);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, event);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_zenviza_robotvisionservice_ListenerJNI_Native_1Open(JNIEnv *env, jobject thiz, jstring name) {
    const char *port = getenv("RVF_LISTENER_PORT");
    struct sockaddr_in daemon_address;
    struct timeval timeout = {0, 100000};
    jint handle = 0;
    int fd;

    memset(&daemon_address, 0, sizeof daemon_address);
    daemon_address.sin_family = AF_INET;
    daemon_address.sin_port = htons(port ? atoi(port) : DEFAULT_PORT);
    daemon_address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) return 0;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    if (connect(fd, (struct sockaddr *) &daemon_address, sizeof daemon_address) != 0) {
        close(fd);
        return 0;
    }
    (*env)->GetJavaVM(env, &vm);
    pthread_mutex_lock(&slots_lock);
    for (jint i = 1; i <= SLOTS; i++) {
        if (!slots[i].used) {
            memset(&slots[i], 0, sizeof slots[i]);
            slots[i].used = 1;
            slots[i].fd = fd;
            slots[i].listener = (*env)->NewGlobalRef(env, thiz);
            handle = i;
            break;
        }
    }
    pthread_mutex_unlock(&slots_lock);
    if (handle == 0) close(fd);
    return handle;
}

JNIEXPORT void JNICALL Java_com_zenviza_robotvisionservice_ListenerJNI_Native_1Start(JNIEnv *env, jobject thiz, jint handle) {
    struct slot *s = get_slot(handle);
    if (s == NULL) return;
    send_message(handle, "rvf;vision;start;", "", "");
    if (!s->started) {
        s->running = 1;
        s->started = pthread_create(&s->thread, NULL, receive_loop, s) == 0;
    }
}

JNIEXPORT void JNICALL Java_com_zenviza_robotvisionservice_ListenerJNI_Native_1Stop(JNIEnv *env, jobject thiz, jint handle) {
    send_message(handle, "rvf;vision;stop;", "", "");
}

JNIEXPORT void JNICALL Java_com_zenviza_robotvisionservice_ListenerJNI_Native_1OnEvent(JNIEnv *env, jobject thiz, jint handle, jstring event, jboolean on) {
    const char *text = (*env)->GetStringUTFChars(env, event, NULL);
    send_message(handle, on ? "rvf;vision;on;" : "rvf;vision;off;", text, ";");
    (*env)->ReleaseStringUTFChars(env, event, text);
}

JNIEXPORT void JNICALL Java_com_zenviza_robotvisionservice_ListenerJNI_Native_1Request(JNIEnv *env, jobject thiz, jint handle, jstring request) {
    const char *text = (*env)->GetStringUTFChars(env, request, NULL);
    send_message(handle, "rvf;vision;request;", text, ";");
    (*env)->ReleaseStringUTFChars(env, request, text);
}

JNIEXPORT void JNICALL Java_com_zenviza_robotvisionservice_ListenerJNI_Native_1Close(JNIEnv *env, jobject thiz, jint handle) {
    struct slot *s = get_slot(handle);
    if (s == NULL) return;
    if (s->started) {
        s->running = 0;
        pthread_join(s->thread, NULL);
    }
    close(s->fd);
    (*env)->DeleteGlobalRef(env, s->listener);
    pthread_mutex_lock(&slots_lock);
    s->used = 0;
    pthread_mutex_unlock(&slots_lock);
}
