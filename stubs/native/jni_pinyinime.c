/*
 * Stand-in for libjni_pinyinime.so, the native pinyin decoder that in.bravebex.pinyin.PinyinNativeLibWrapper
 * loads (not in the tree). Only the natives the app calls are here. The system dictionary is plain text,
 * one "pinyin<TAB>hanzi" word a line, most used first. A search offers the whole input written in the
 * fewest words, then the words spelt as the input, then the words whose spelling begins with it;
 * a prediction offers the rest of each word that begins with the last characters of the context.
 * Built by tools/resources.sh.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_ITEMS 64
#define MAX_PINYIN 40
#define MAX_PREDICT_CONTEXT 7

typedef struct {
    const char *spelling;
    const char *hanzi;
} Entry;

/* The decoder is one per process, as in the Android IME; calls from several threads take turns. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *dict_text;
static Entry *entries;
static int entry_count;
static char pinyin[MAX_PINYIN + 1];
static char decoded[2 * MAX_PINYIN + 1];
static char *items[MAX_ITEMS];
static int item_count;

static void clear_items(void) {
    for (int i = 0; i < item_count; i++) free(items[i]);
    item_count = 0;
}

/* Adds the first len bytes of text unless it is empty, already offered or the list is full. */
static void add_item(const char *text, size_t len) {
    if (len == 0 || item_count == MAX_ITEMS) return;
    for (int i = 0; i < item_count; i++) {
        if (strlen(items[i]) == len && memcmp(items[i], text, len) == 0) return;
    }
    items[item_count] = strndup(text, len);
    item_count++;
}

static void close_decoder(void) {
    clear_items();
    free(entries);
    free(dict_text);
    entries = NULL;
    dict_text = NULL;
    entry_count = 0;
}

static jstring item_at(JNIEnv *env, jint i) {
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, i >= 0 && i < item_count ? items[i] : "");
    pthread_mutex_unlock(&lock);
    return s;
}

/* The user dictionary keeps words the user chose; nothing here learns words, so it is not opened. */
JNIEXPORT jboolean JNICALL Java_in_bravebex_pinyin_PinyinNativeLibWrapper_nativeImOpenDecoderFd(
        JNIEnv *env, jclass cls, jobject fd_object, jlong start, jlong length, jbyteArray user_dict) {
    jclass fd_class = (*env)->GetObjectClass(env, fd_object);
    int fd = (*env)->GetIntField(env, fd_object, (*env)->GetFieldID(env, fd_class, "fd", "I"));
    char *text = malloc(length + 1);
    if (text == NULL || pread(fd, text, length, start) != length) {
        free(text);
        return JNI_FALSE;
    }
    text[length] = '\0';
    pthread_mutex_lock(&lock);
    close_decoder();
    dict_text = text;
    for (char *line = text; *line; line++) {
        if (*line == '\n') entry_count++;
    }
    entries = calloc(entry_count + 1, sizeof(Entry));
    entry_count = 0;
    for (char *line = strtok(text, "\n"); line; line = strtok(NULL, "\n")) {
        char *tab = strchr(line, '\t');
        if (tab == NULL || tab == line || tab[1] == '\0') continue;
        *tab = '\0';
        entries[entry_count].spelling = line;
        entries[entry_count].hanzi = tab + 1;
        entry_count++;
    }
    pthread_mutex_unlock(&lock);
    return entry_count > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_in_bravebex_pinyin_PinyinNativeLibWrapper_nativeImSearch(
        JNIEnv *env, jclass cls, jbyteArray spelling, jint len) {
    if (len > MAX_PINYIN) len = MAX_PINYIN;
    pthread_mutex_lock(&lock);
    clear_items();
    (*env)->GetByteArrayRegion(env, spelling, 0, len, (jbyte *) pinyin);
    pinyin[len] = '\0';

    /* words[i]: fewest words that spell the first i letters; last[i]: the entry that ends them */
    int words[MAX_PINYIN + 1], last[MAX_PINYIN + 1];
    words[0] = 0;
    for (int i = 1; i <= len; i++) words[i] = INT_MAX;
    for (int i = 0; i < len; i++) {
        if (words[i] == INT_MAX) continue;
        for (int e = 0; e < entry_count; e++) {
            int l = strlen(entries[e].spelling);
            if (i + l <= len && words[i] + 1 < words[i + l] && memcmp(pinyin + i, entries[e].spelling, l) == 0) {
                words[i + l] = words[i] + 1;
                last[i + l] = e;
            }
        }
    }
    strcpy(decoded, pinyin);
    if (len > 0 && words[len] != INT_MAX) {
        int path[MAX_PINYIN], n = 0;
        for (int end = len; end > 0; end -= strlen(entries[last[end]].spelling)) path[n++] = last[end];
        char sentence[MAX_PINYIN * 12 + 1] = "";
        decoded[0] = '\0';
        for (int k = n - 1; k >= 0; k--) {
            if (strlen(sentence) + strlen(entries[path[k]].hanzi) < sizeof sentence) strcat(sentence, entries[path[k]].hanzi);
            if (k < n - 1) strcat(decoded, "'");
            strcat(decoded, entries[path[k]].spelling);
        }
        add_item(sentence, strlen(sentence));
    }
    for (int e = 0; e < entry_count; e++) {
        if (strcmp(entries[e].spelling, pinyin) == 0) add_item(entries[e].hanzi, strlen(entries[e].hanzi));
    }
    for (int e = 0; e < entry_count && len > 0; e++) {
        if (strncmp(entries[e].spelling, pinyin, len) == 0) add_item(entries[e].hanzi, strlen(entries[e].hanzi));
    }
    jint count = item_count;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jstring JNICALL Java_in_bravebex_pinyin_PinyinNativeLibWrapper_nativeImGetChoice(
        JNIEnv *env, jclass cls, jint i) {
    return item_at(env, i);
}

JNIEXPORT void JNICALL Java_in_bravebex_pinyin_PinyinNativeLibWrapper_nativeImResetSearch(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    clear_items();
    pinyin[0] = '\0';
    decoded[0] = '\0';
    pthread_mutex_unlock(&lock);
}

/* The spelling searched for; decoded, split into the dictionary's spellings by apostrophes. */
JNIEXPORT jstring JNICALL Java_in_bravebex_pinyin_PinyinNativeLibWrapper_nativeImGetPyStr(
        JNIEnv *env, jclass cls, jboolean is_decoded) {
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, is_decoded ? decoded : pinyin);
    pthread_mutex_unlock(&lock);
    return s;
}

/* Spellings are fixed by choosing a candidate in the decoder (nativeImChoose), which is not offered: none is fixed. */
JNIEXPORT jint JNICALL Java_in_bravebex_pinyin_PinyinNativeLibWrapper_nativeImGetFixedLen(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_in_bravebex_pinyin_PinyinNativeLibWrapper_nativeImGetPredictsNum(
        JNIEnv *env, jclass cls, jstring context) {
    const char *text = (*env)->GetStringUTFChars(env, context, NULL);
    size_t text_len = strlen(text);
    pthread_mutex_lock(&lock);
    clear_items();
    /* the last characters of the context, longest first: UTF-8 continuation bytes are 10xxxxxx */
    size_t from = text_len;
    for (int chars = 0; from > 0 && chars < MAX_PREDICT_CONTEXT; chars++) {
        do from--; while (from > 0 && (text[from] & 0xC0) == 0x80);
    }
    while (from < text_len) {
        size_t tail = text_len - from;
        for (int e = 0; e < entry_count; e++) {
            const char *hanzi = entries[e].hanzi;
            if (strncmp(hanzi, text + from, tail) == 0) add_item(hanzi + tail, strlen(hanzi) - tail);
        }
        do from++; while (from < text_len && (text[from] & 0xC0) == 0x80);
    }
    jint count = item_count;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, context, text);
    return count;
}

JNIEXPORT jstring JNICALL Java_in_bravebex_pinyin_PinyinNativeLibWrapper_nativeImGetPredictItem(
        JNIEnv *env, jclass cls, jint i) {
    return item_at(env, i);
}

JNIEXPORT jboolean JNICALL Java_in_bravebex_pinyin_PinyinNativeLibWrapper_nativeImCloseDecoder(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean was_open = dict_text != NULL;
    close_decoder();
    pthread_mutex_unlock(&lock);
    return was_open ? JNI_TRUE : JNI_FALSE;
}
