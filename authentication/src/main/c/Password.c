/*
 * Native library Password of the authentication server: the password check
 * and the remote root rule of Connection, and the one store of session keys
 * of the server process behind every Repository.
 */
#include <jni.h>
#include <crypt.h>
#include <limits.h>
#include <pthread.h>
#include <pwd.h>
#include <shadow.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* getspnam, getpwnam and crypt share static buffers: one check at a time */
static pthread_mutex_t accounts = PTHREAD_MUTEX_INITIALIZER;
/* guards the key store and the last client session id */
static pthread_mutex_t store = PTHREAD_MUTEX_INITIALIZER;

/* A public key of one session: (user, client session id, session id). */
struct key
{
    char *user;
    jint clientSessionID;
    jint sessionID;
    jbyte *bytes;
    jsize length;
    long long used; /* ms, when it was stored or last read */
    struct key *next;
};

static struct key *keys;
static jint lastClientSessionID;

/* A copy of the Java string in modified UTF-8, "" for null; free it. */
static char *copy(JNIEnv *env, jstring s)
{
    const char *c = (s == NULL) ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(c == NULL ? "" : c);
    if (c != NULL)
    {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return result;
}

static void setAuthorized(JNIEnv *env, jobject connection, jboolean answer)
{
    jclass cls = (*env)->FindClass(env, "authentication/server/Connection");
    jmethodID set = (*env)->GetMethodID(env, cls, "setAuthorized", "(Z)V");
    (*env)->CallVoidMethod(env, connection, set, answer);
}

/*
 * Checks the password against the shadow entry of the user, or the passwd
 * entry where there is none, and sets Connection.authorized to the result.
 */
JNIEXPORT void JNICALL Java_authentication_server_Connection_is_1valid_1password
    (JNIEnv *env, jobject self, jstring userName, jstring password)
{
    char *user = copy(env, userName);
    char *pass = copy(env, password);
    const char *hash = NULL, *crypted;
    struct spwd *sp;
    struct passwd *pw;
    jboolean valid = JNI_FALSE;

    pthread_mutex_lock(&accounts);
    if ((sp = getspnam(user)) != NULL)
    {
        hash = sp->sp_pwdp;
    }
    else if ((pw = getpwnam(user)) != NULL)
    {
        hash = pw->pw_passwd;
    }
    if (hash != NULL && (crypted = crypt(pass, hash)) != NULL && strcmp(crypted, hash) == 0)
    {
        valid = JNI_TRUE;
    }
    pthread_mutex_unlock(&accounts);

    memset(pass, 0, strlen(pass));
    free(pass);
    free(user);
    setAuthorized(env, self, valid);
}

/*
 * Remote root logins are allowed only when /etc/securettys has a line "ptys";
 * otherwise Connection.authorized is set back to false.
 */
JNIEXPORT void JNICALL Java_authentication_server_Connection_is_1ptys_1set
    (JNIEnv *env, jobject self)
{
    char line[256];
    int found = 0;
    FILE *f = fopen("/etc/securettys", "r");

    if (f != NULL)
    {
        while (!found && fgets(line, sizeof line, f) != NULL)
        {
            line[strcspn(line, " \t\r\n")] = '\0';
            found = (strcmp(line, "ptys") == 0);
        }
        fclose(f);
    }
    if (!found)
    {
        setAuthorized(env, self, JNI_FALSE);
    }
}

static long long now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static int ofClient(struct key *k, const char *user, jint clientSessionID)
{
    return strcmp(k->user, user) == 0 && k->clientSessionID == clientSessionID;
}

/* The link that points at the key, or at the end of the list. */
static struct key **find(const char *user, jint clientSessionID, jint sessionID)
{
    struct key **k = &keys;
    while (*k != NULL && !(ofClient(*k, user, clientSessionID) && (*k)->sessionID == sessionID))
    {
        k = &(*k)->next;
    }
    return k;
}

static void drop(struct key **k)
{
    struct key *gone = *k;
    *k = gone->next;
    free(gone->user);
    free(gone->bytes);
    free(gone);
}

/* Adds the key, or replaces the one stored under the same ids. */
JNIEXPORT jboolean JNICALL Java_authentication_server_Repository_Put
    (JNIEnv *env, jobject self, jstring userName, jint clientSessionID, jint sessionID, jbyteArray publicKey)
{
    char *user = copy(env, userName);
    jsize length = (*env)->GetArrayLength(env, publicKey);
    jbyte *bytes = malloc(length + 1);
    struct key **k;

    (*env)->GetByteArrayRegion(env, publicKey, 0, length, bytes);
    pthread_mutex_lock(&store);
    k = find(user, clientSessionID, sessionID);
    if (*k == NULL)
    {
        *k = calloc(1, sizeof(struct key));
        (*k)->user = user;
        (*k)->clientSessionID = clientSessionID;
        (*k)->sessionID = sessionID;
    }
    else
    {
        free((*k)->bytes);
        free(user);
    }
    (*k)->bytes = bytes;
    (*k)->length = length;
    (*k)->used = now();
    pthread_mutex_unlock(&store);
    return JNI_TRUE;
}

/* Returns the key, or null; reading it counts as a use. */
JNIEXPORT jbyteArray JNICALL Java_authentication_server_Repository_Get
    (JNIEnv *env, jobject self, jstring userName, jint clientSessionID, jint sessionID)
{
    char *user = copy(env, userName);
    jbyteArray result = NULL;
    struct key *k;

    pthread_mutex_lock(&store);
    if ((k = *find(user, clientSessionID, sessionID)) != NULL)
    {
        k->used = now();
        if ((result = (*env)->NewByteArray(env, k->length)) != NULL)
        {
            (*env)->SetByteArrayRegion(env, result, 0, k->length, k->bytes);
        }
    }
    pthread_mutex_unlock(&store);
    free(user);
    return result;
}

/* Drops one key. */
JNIEXPORT jboolean JNICALL Java_authentication_server_Repository_Remove
    (JNIEnv *env, jobject self, jstring userName, jint clientSessionID, jint sessionID)
{
    char *user = copy(env, userName);
    struct key **k;
    jboolean found;

    pthread_mutex_lock(&store);
    k = find(user, clientSessionID, sessionID);
    if ((found = (*k != NULL)))
    {
        drop(k);
    }
    pthread_mutex_unlock(&store);
    free(user);
    return found;
}

/* Drops every key of the client session. */
JNIEXPORT jboolean JNICALL Java_authentication_server_Repository_Delete
    (JNIEnv *env, jobject self, jstring userName, jint clientSessionID)
{
    char *user = copy(env, userName);
    struct key **k = &keys;
    jboolean found = JNI_FALSE;

    pthread_mutex_lock(&store);
    while (*k != NULL)
    {
        if (ofClient(*k, user, clientSessionID))
        {
            drop(k);
            found = JNI_TRUE;
        }
        else
        {
            k = &(*k)->next;
        }
    }
    pthread_mutex_unlock(&store);
    free(user);
    return found;
}

/* Drops the keys not used for longer than age ms. */
JNIEXPORT jboolean JNICALL Java_authentication_server_Repository_Clean
    (JNIEnv *env, jobject self, jlong age)
{
    struct key **k = &keys;
    long long limit;

    pthread_mutex_lock(&store);
    limit = now() - age;
    while (*k != NULL)
    {
        if ((*k)->used < limit)
        {
            drop(k);
        }
        else
        {
            k = &(*k)->next;
        }
    }
    pthread_mutex_unlock(&store);
    return JNI_TRUE;
}

/* Hands out a new positive client session id. */
JNIEXPORT jint JNICALL Java_authentication_server_Repository_GetClientSessionID
    (JNIEnv *env, jobject self, jstring userName)
{
    jint id;

    pthread_mutex_lock(&store);
    if (lastClientSessionID == INT_MAX)
    {
        lastClientSessionID = 0;
    }
    id = ++lastClientSessionID;
    pthread_mutex_unlock(&store);
    return id;
}
