/*
 * Stand-in for the native library "talk" (libtalk.so) that com.zalvovan.talk.TalkProhibitedWords loads:
 * it masks the prohibited words of the list it was given. The list format is ours: UTF-8 text, one word
 * per line. Words match without regard to ASCII case; with onlyWholeWords a match must not touch a
 * letter or digit on either side. Each character of a match becomes the prohibited mark.
 * Built with gcc during the Maven build (pom.xml) into target/native, which is on java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jchar **words;
static jsize *lengths;
static int count;
static jchar *mark;
static jsize markLength;
static int onlyWholeWords = 1;

static jchar lower(jchar c) {
    return c >= 'A' && c <= 'Z' ? (jchar) (c + 'a' - 'A') : c;
}

/* Letters and digits of ASCII, and every character beyond it. */
static int isWordChar(jchar c) {
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c >= 0x80;
}

static jchar *copyString(JNIEnv *env, jstring string, jsize *length) {
    *length = (*env)->GetStringLength(env, string);
    jchar *chars = malloc(sizeof(jchar) * (*length + 1));
    (*env)->GetStringRegion(env, string, 0, *length, chars);
    return chars;
}

static void clearWords(void) {
    for (int i = 0; i < count; i++) {
        free(words[i]);
    }
    free(words);
    free(lengths);
    free(mark);
    words = NULL;
    lengths = NULL;
    mark = NULL;
    count = 0;
    markLength = 0;
}

JNIEXPORT void JNICALL Java_com_zalvovan_talk_TalkProhibitedWords_initProhibitedStates(
        JNIEnv *env, jclass cls, jboolean logPrint, jbyteArray states, jint size, jstring prohibitedMark) {
    clearWords();
    mark = copyString(env, prohibitedMark, &markLength);
    jbyte *bytes = (*env)->GetByteArrayElements(env, states, NULL);
    words = malloc(sizeof(jchar *) * (size + 1));
    lengths = malloc(sizeof(jsize) * (size + 1));
    char *line = malloc(size + 1);
    int start = 0;
    for (int i = 0; i <= size; i++) {
        if (i < size && bytes[i] != '\n') {
            continue;
        }
        int end = i;
        if (end > start && bytes[end - 1] == '\r') {
            end--;
        }
        if (end > start) {
            memcpy(line, bytes + start, end - start);
            line[end - start] = '\0';
            jstring word = (*env)->NewStringUTF(env, line);
            words[count] = copyString(env, word, &lengths[count]);
            count++;
            (*env)->DeleteLocalRef(env, word);
        }
        start = i + 1;
    }
    free(line);
    (*env)->ReleaseByteArrayElements(env, states, bytes, JNI_ABORT);
    if (logPrint) {
        fprintf(stderr, "talk: %d prohibited words\n", count);
    }
}

JNIEXPORT void JNICALL Java_com_zalvovan_talk_TalkProhibitedWords_setOnlyWholeWords(
        JNIEnv *env, jclass cls, jboolean value) {
    onlyWholeWords = value;
}

static int matches(const jchar *text, jsize length, jsize at, int word) {
    jsize wordLength = lengths[word];
    if (wordLength == 0 || at + wordLength > length) {
        return 0;
    }
    for (jsize i = 0; i < wordLength; i++) {
        if (lower(text[at + i]) != lower(words[word][i])) {
            return 0;
        }
    }
    return !onlyWholeWords
           || ((at == 0 || !isWordChar(text[at - 1]))
               && (at + wordLength == length || !isWordChar(text[at + wordLength])));
}

JNIEXPORT jstring JNICALL Java_com_zalvovan_talk_TalkProhibitedWords_parseText(
        JNIEnv *env, jclass cls, jstring string) {
    if (string == NULL || count == 0) {
        return string;
    }
    jsize length;
    jchar *text = copyString(env, string, &length);
    char *masked = calloc(length + 1, 1);
    for (jsize at = 0; at < length; at++) {
        for (int word = 0; word < count; word++) {
            if (matches(text, length, at, word)) {
                memset(masked + at, 1, lengths[word]);
            }
        }
    }
    jchar *out = malloc(sizeof(jchar) * (length * (markLength > 1 ? markLength : 1) + 1));
    jsize outLength = 0;
    for (jsize i = 0; i < length; i++) {
        if (masked[i]) {
            memcpy(out + outLength, mark, sizeof(jchar) * markLength);
            outLength += markLength;
        } else {
            out[outLength++] = text[i];
        }
    }
    jstring result = (*env)->NewString(env, out, outLength);
    free(out);
    free(masked);
    free(text);
    return result;
}
