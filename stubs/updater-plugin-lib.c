/*
 * Stand-in for updater-plugin-lib, the native side of com.lanredex.cordova_updater_lib.Updater.
 * The update server is not rebuilt: an installed update is a folder
 * <files dir>/<build state>/<version>_r<N>/ put there as a download would, and the newest N of
 * the app's version and state is the one in use. The pool box connection is a plain TCP socket.
 */
#include <jni.h>
#include <dirent.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static char temp_dir[1024], doc_dir[1024], version[256], state[256];
static char *log_text;
static size_t log_length;
static int pool_box = -1;

/* Adds one line to the log that getLogBytesJni returns. */
static void log_line(const char *format, ...) {
    char line[4096];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    if (n < 0) return;
    if (n > (int) sizeof line - 2) n = sizeof line - 2;
    line[n++] = '\n';
    log_text = realloc(log_text, log_length + n);
    memcpy(log_text + log_length, line, n);
    log_length += n;
}

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

/* The newest <version>_r<N> folder under <doc>/<state>/, as "<doc>/<state>/<folder>/", or "". */
static void latest_installed(char *url, size_t size) {
    char folder[1280], prefix[300];
    snprintf(folder, sizeof folder, "%s/%s", doc_dir, state);
    snprintf(prefix, sizeof prefix, "%s_r", version);
    url[0] = '\0';
    DIR *dir = opendir(folder);
    if (dir == NULL) return;
    long newest = -1;
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        const char *digits = entry->d_name + strlen(prefix);
        char *end;
        if (strncmp(entry->d_name, prefix, strlen(prefix)) != 0 || *digits == '\0') continue;
        long revision = strtol(digits, &end, 10);
        if (*end == '\0' && revision > newest) {
            newest = revision;
            snprintf(url, size, "%s/%s/", folder, entry->d_name);
        }
    }
    closedir(dir);
}

JNIEXPORT void JNICALL
Java_com_lanredex_cordova_1updater_1lib_Updater_setPaths(JNIEnv *env, jobject self, jstring temp, jstring doc) {
    copy_string(env, temp, temp_dir, sizeof temp_dir);
    copy_string(env, doc, doc_dir, sizeof doc_dir);
    log_line("setPaths: temp %s, doc %s", temp_dir, doc_dir);
}

JNIEXPORT jstring JNICALL
Java_com_lanredex_cordova_1updater_1lib_Updater_initUpdaterJni(JNIEnv *env, jobject self, jstring app_version,
                                                              jdouble build_time, jstring build_state) {
    char url[2048];
    copy_string(env, app_version, version, sizeof version);
    copy_string(env, build_state, state, sizeof state);
    latest_installed(url, sizeof url);
    log_line("initUpdaterJni: version %s, build time %.0f, state %s: installed \"%s\"", version, build_time, state, url);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL
Java_com_lanredex_cordova_1updater_1lib_Updater_getLatestInstalledURL(JNIEnv *env, jobject self) {
    char url[2048];
    latest_installed(url, sizeof url);
    log_line("getLatestInstalledURL: \"%s\"", url);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jbyteArray JNICALL
Java_com_lanredex_cordova_1updater_1lib_Updater_getLogBytesJni(JNIEnv *env, jobject self) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) log_length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) log_length, (const jbyte *) log_text);
    return bytes;
}

JNIEXPORT jboolean JNICALL
Java_com_lanredex_cordova_1updater_1lib_Updater_openConnectionToPoolBoxJni(JNIEnv *env, jobject self, jstring ip,
                                                                          jstring port) {
    char host[256], service[32];
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *addresses;
    copy_string(env, ip, host, sizeof host);
    copy_string(env, port, service, sizeof service);
    if (pool_box >= 0) close(pool_box);
    pool_box = -1;
    if (getaddrinfo(host, service, &hints, &addresses) == 0) {
        int fd = socket(addresses->ai_family, addresses->ai_socktype, addresses->ai_protocol);
        if (fd >= 0 && connect(fd, addresses->ai_addr, addresses->ai_addrlen) == 0) pool_box = fd;
        else if (fd >= 0) close(fd);
        freeaddrinfo(addresses);
    }
    log_line("openConnectionToPoolBoxJni: %s:%s: %s", host, service, pool_box >= 0 ? "connected" : "failed");
    return pool_box >= 0;
}

JNIEXPORT jboolean JNICALL
Java_com_lanredex_cordova_1updater_1lib_Updater_sendMessageToIPJni(JNIEnv *env, jobject self, jstring message) {
    char text[4096];
    copy_string(env, message, text, sizeof text);
    size_t length = strlen(text);
    jboolean sent = pool_box >= 0 && send(pool_box, text, length, MSG_NOSIGNAL) == (ssize_t) length;
    log_line("sendMessageToIPJni: \"%s\": %s", text, sent ? "sent" : "failed");
    return sent;
}

JNIEXPORT jboolean JNICALL
Java_com_lanredex_cordova_1updater_1lib_Updater_closeConnectionToPoolBoxJni(JNIEnv *env, jobject self) {
    jboolean closed = pool_box >= 0 && close(pool_box) == 0;
    pool_box = -1;
    log_line("closeConnectionToPoolBoxJni: %s", closed ? "closed" : "no connection");
    return closed;
}
