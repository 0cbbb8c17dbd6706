/*
 * Part of the stand-in for the maker's native library ("SDK"): ties a Java object to the native
 * state of one codec instance. The Java classes keep no handle, so each state sits in a list with
 * a weak reference to its owner and is found by object identity. A state struct begins with an
 * OwnerNode. Also copies Java strings. Included by video_encoder.c, file_encoder.c and
 * file_decoder.c.
 */
#ifndef SDK_JNI_OWNER_H
#define SDK_JNI_OWNER_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct OwnerNode {
    struct OwnerNode *next;
    jweak owner;
} OwnerNode;

/* Adds a zeroed state of size bytes for thiz; NULL when out of memory. */
static void *owner_add(JNIEnv *env, OwnerNode **head, jobject thiz, size_t size)
{
    OwnerNode *node = calloc(1, size);
    if (node != NULL) {
        node->owner = (*env)->NewWeakGlobalRef(env, thiz);
        node->next = *head;
        *head = node;
    }
    return node;
}

static void *owner_find(JNIEnv *env, OwnerNode *head, jobject thiz)
{
    for (; head != NULL; head = head->next) {
        if ((*env)->IsSameObject(env, head->owner, thiz))
            return head;
    }
    return NULL;
}

/* Unlinks thiz's state and returns it for the caller to free; NULL when it has none. */
static void *owner_take(JNIEnv *env, OwnerNode **head, jobject thiz)
{
    OwnerNode **p;
    for (p = head; *p != NULL; p = &(*p)->next) {
        if ((*env)->IsSameObject(env, (*p)->owner, thiz)) {
            OwnerNode *node = *p;
            *p = node->next;
            (*env)->DeleteWeakGlobalRef(env, node->owner);
            return node;
        }
    }
    return NULL;
}

/* A malloc'd copy of a Java string; NULL for null or when out of memory. */
static char *owner_string(JNIEnv *env, jstring s)
{
    char *copy = NULL;
    const char *chars = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (chars != NULL) {
        copy = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return copy;
}

#endif
