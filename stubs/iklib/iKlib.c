/*
 * Stand-in for iKlib, the native library that devices ship and that cannot be had here.
 * It implements, through JNI, only the functions of commerce.kleegroup.com.iklib.jniInterface that the
 * app calls, and keeps everything in memory for the life of the process: a table of configuration
 * variables, the installed user, and a record store that K_ExecuteURL serves as
 * kc://MyServices/SERVICE[/PARAMETER][?QUERY]. The server that K_Replicate would replicate with is
 * not rebuilt: a replication only reports the records held.
 * Install and replication answer at once and report their result later, from a thread of their own,
 * by calling the named method of the given object with an XML text.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define STANDIN_VERSION "iKlib stand-in 1.0"
/* Every response is JSON. */
#define CONTENT_TYPE "application/json"

typedef struct Entry {
    char *name;
    char *value;
    struct Entry *next;
} Entry;

typedef struct {
    int status;
    char *body;
} Response;

typedef struct {
    jobject context;
    char *key;
    char *result;
} Callback;

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *java_vm = NULL;
static Entry *config = NULL;
static Entry *records = NULL;
static char *installed_login = NULL;
static char *installed_password = NULL;
static int logged_in = 0;

static char *copy_string(const char *text, size_t length) {
    char *copy = malloc(length + 1);
    memcpy(copy, text, length);
    copy[length] = '\0';
    return copy;
}

static char *java_string(JNIEnv *env, jstring text) {
    if (text == NULL) {
        return copy_string("", 0);
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *copy = copy_string(chars, strlen(chars));
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

static Entry *find_entry(Entry *list, const char *name) {
    for (; list != NULL; list = list->next) {
        if (strcmp(list->name, name) == 0) {
            return list;
        }
    }
    return NULL;
}

/* Sets name to value in the list, taking ownership of value. */
static void put_entry(Entry **list, const char *name, char *value) {
    Entry *entry = find_entry(*list, name);
    if (entry == NULL) {
        entry = calloc(1, sizeof(Entry));
        entry->name = copy_string(name, strlen(name));
        entry->next = *list;
        *list = entry;
    } else {
        free(entry->value);
    }
    entry->value = value;
}

static void free_entries(Entry **list) {
    while (*list != NULL) {
        Entry *next = (*list)->next;
        free((*list)->name);
        free((*list)->value);
        free(*list);
        *list = next;
    }
}

static int count_entries(Entry *list) {
    int count = 0;
    for (; list != NULL; list = list->next) {
        count++;
    }
    return count;
}

/* Escapes the characters that XML gives a meaning to in element text. */
static char *xml_text(const char *text) {
    char *escaped = malloc(strlen(text) * 5 + 1);
    char *out = escaped;
    for (; *text != '\0'; text++) {
        switch (*text) {
            case '<': out += sprintf(out, "&lt;"); break;
            case '>': out += sprintf(out, "&gt;"); break;
            case '&': out += sprintf(out, "&amp;"); break;
            default: *out++ = *text;
        }
    }
    *out = '\0';
    return escaped;
}

/* Escapes the characters that end or escape a JSON string. */
static char *json_text(const char *text) {
    char *escaped = malloc(strlen(text) * 2 + 1);
    char *out = escaped;
    for (; *text != '\0'; text++) {
        if (*text == '"' || *text == '\\') {
            *out++ = '\\';
        }
        *out++ = *text;
    }
    *out = '\0';
    return escaped;
}

static void *run_callback(void *argument) {
    Callback *callback = argument;
    JNIEnv *env;
    if ((*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL) == JNI_OK) {
        jclass type = (*env)->GetObjectClass(env, callback->context);
        jmethodID method = (*env)->GetMethodID(env, type, callback->key, "(Ljava/lang/String;)V");
        if (method != NULL) {
            jstring result = (*env)->NewStringUTF(env, callback->result);
            (*env)->CallVoidMethod(env, callback->context, method, result);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteGlobalRef(env, callback->context);
        (*java_vm)->DetachCurrentThread(java_vm);
    }
    free(callback->key);
    free(callback->result);
    free(callback);
    return NULL;
}

/* Calls the method named key on context with result, from a thread of its own; takes result. */
static void call_later(JNIEnv *env, jobject context, jstring key, char *result) {
    Callback *callback = malloc(sizeof(Callback));
    callback->context = (*env)->NewGlobalRef(env, context);
    callback->key = java_string(env, key);
    callback->result = result;
    (*env)->GetJavaVM(env, &java_vm);
    pthread_t thread;
    pthread_create(&thread, NULL, run_callback, callback);
    pthread_detach(thread);
}

static jlong make_response(int status, char *body) {
    Response *response = malloc(sizeof(Response));
    response->status = status;
    response->body = body;
    return (jlong) (intptr_t) response;
}

/* The bodies stored under SERVICE/..., as a JSON array. */
static char *list_service(const char *service) {
    size_t prefix = strlen(service);
    size_t size = 3;
    Entry *entry;
    for (entry = records; entry != NULL; entry = entry->next) {
        size += strlen(entry->value) + 1;
    }
    char *list = malloc(size);
    strcpy(list, "[");
    for (entry = records; entry != NULL; entry = entry->next) {
        if (strncmp(entry->name, service, prefix) == 0 && entry->name[prefix] == '/') {
            if (list[1] != '\0') {
                strcat(list, ",");
            }
            strcat(list, entry->value);
        }
    }
    strcat(list, "]");
    return list;
}

JNIEXPORT jstring JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1GetVersion(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jstring JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1GetConfigVariable(JNIEnv *env, jclass type, jstring name) {
    char *key = java_string(env, name);
    pthread_mutex_lock(&state_lock);
    Entry *entry = find_entry(config, key);
    jstring value = (*env)->NewStringUTF(env, entry != NULL ? entry->value : "");
    pthread_mutex_unlock(&state_lock);
    free(key);
    return value;
}

JNIEXPORT void JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1SetConfigVariable(JNIEnv *env, jclass type, jstring name, jstring value) {
    char *key = java_string(env, name);
    char *text = java_string(env, value);
    pthread_mutex_lock(&state_lock);
    put_entry(&config, key, text);
    pthread_mutex_unlock(&state_lock);
    free(key);
}

JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1InstallDB(JNIEnv *env, jclass type, jstring login, jstring password, jobject context, jstring key) {
    char *user = java_string(env, login);
    pthread_mutex_lock(&state_lock);
    free(installed_login);
    free(installed_password);
    installed_login = user;
    installed_password = java_string(env, password);
    logged_in = 0;
    free_entries(&records);
    char *escaped = xml_text(user);
    pthread_mutex_unlock(&state_lock);
    char *result = malloc(strlen(escaped) + 64);
    sprintf(result, "<install><status>0</status><user>%s</user></install>", escaped);
    free(escaped);
    call_later(env, context, key, result);
    return 0;
}

JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1LoginUser(JNIEnv *env, jclass type, jstring user, jstring password) {
    char *given = java_string(env, password);
    int status;
    pthread_mutex_lock(&state_lock);
    if (installed_login == NULL) {
        status = 4;
    } else if (strcmp(given, installed_password) == 0) {
        logged_in = 1;
        status = 0;
    } else {
        status = 2;
    }
    pthread_mutex_unlock(&state_lock);
    free(given);
    return status;
}

JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1Logout(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&state_lock);
    logged_in = 0;
    pthread_mutex_unlock(&state_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1Replicate(JNIEnv *env, jclass type, jobject context, jstring key) {
    char *result = malloc(96);
    pthread_mutex_lock(&state_lock);
    if (installed_login == NULL) {
        strcpy(result, "<sync><status>1</status><message>No database is installed</message></sync>");
    } else {
        sprintf(result, "<sync><status>0</status><records>%d</records></sync>", count_entries(records));
    }
    pthread_mutex_unlock(&state_lock);
    call_later(env, context, key, result);
    return 0;
}

JNIEXPORT jlong JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1ExecuteURL(JNIEnv *env, jclass type, jstring url, jstring method, jstring data, jstring headers, jstring options) {
    static const char scheme[] = "kc://MyServices/";
    char *address = java_string(env, url);
    char *verb = java_string(env, method);
    char *path = address;
    jlong response;
    if (strncmp(path, scheme, sizeof(scheme) - 1) == 0) {
        path += sizeof(scheme) - 1;
    }
    path[strcspn(path, "?")] = '\0';
    char *slash = strchr(path, '/');
    pthread_mutex_lock(&state_lock);
    if (!logged_in) {
        response = make_response(401, copy_string("{\"error\":\"Not logged in\"}", 25));
    } else if (strncmp(path, "user-data", 9) == 0 && (path[9] == '\0' || path[9] == '/')) {
        char *escaped = json_text(installed_login);
        char *body = malloc(strlen(escaped) + 16);
        sprintf(body, "{\"login\": \"%s\"}", escaped);
        free(escaped);
        response = make_response(200, body);
    } else if (strcmp(verb, "GET") != 0) {
        char *body = java_string(env, data);
        put_entry(&records, path, copy_string(body, strlen(body)));
        response = make_response(200, body);
    } else if (slash == NULL) {
        response = make_response(200, list_service(path));
    } else {
        Entry *entry = find_entry(records, path);
        if (entry != NULL) {
            response = make_response(200, copy_string(entry->value, strlen(entry->value)));
        } else {
            response = make_response(404, copy_string("{\"error\":\"Not found\"}", 21));
        }
    }
    pthread_mutex_unlock(&state_lock);
    free(address);
    free(verb);
    return response;
}

JNIEXPORT jbyteArray JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1GetBody(JNIEnv *env, jclass type, jlong handle) {
    Response *response = (Response *) (intptr_t) handle;
    jsize length = (jsize) strlen(response->body);
    jbyteArray body = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, body, 0, length, (const jbyte *) response->body);
    return body;
}

JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1GetStatus(JNIEnv *env, jclass type, jlong handle) {
    return ((Response *) (intptr_t) handle)->status;
}

JNIEXPORT jstring JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1GetHeader(JNIEnv *env, jclass type, jlong handle, jstring name) {
    char *wanted = java_string(env, name);
    jstring value = strcasecmp(wanted, "Content-Type") == 0 ? (*env)->NewStringUTF(env, CONTENT_TYPE) : NULL;
    free(wanted);
    return value;
}

JNIEXPORT jstring JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1GetFullHeadersString(JNIEnv *env, jclass type, jlong handle) {
    return (*env)->NewStringUTF(env, "Content-Type: " CONTENT_TYPE);
}

JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1Delete(JNIEnv *env, jclass type, jlong handle) {
    Response *response = (Response *) (intptr_t) handle;
    free(response->body);
    free(response);
    return 0;
}
