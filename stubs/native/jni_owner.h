/*
 * Part of the stand-in for the maker's native library ("SDK"): ties a Java object to the native
 * state of one codec instance. The Java classes keep no handle, so each state sits in a list with
 * a weak reference to its owner and is found by object identity. A state struct begins with an
 * OwnerNode. The list's lock is recursive, so Java called back from a native method may call in
 * again on the same thread: owner_add, owner_find and owner_take lock the list, and it stays
 * locked until owner_unlock. Also copies Java strings. Included by video_encoder.c,
 * file_encoder.c, file_decoder.c and gif_encoder.c, which define _GNU_SOURCE before any include
 * for the recursive lock's initializer.
 */
#ifndef SDK_JNI_OWNER_H
#define SDK_JNI_OWNER_H

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct OwnerNode {
    struct OwnerNode *next;
    jweak owner;
} OwnerNode;

typedef struct {
    OwnerNode *head;
    pthread_mutex_t lock;
} OwnerList;

#define OWNER_LIST_INITIALIZER {NULL, PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP}

/* Adds a zeroed state of size bytes for thiz; NULL when out of memory. */
static void *owner_add(JNIEnv *env, OwnerList *list, jobject thiz, size_t size)
{
    OwnerNode *node = calloc(1, size);
    pthread_mutex_lock(&list->lock);
    if (node != NULL) {
        node->owner = (*env)->NewWeakGlobalRef(env, thiz);
        node->next = list->head;
        list->head = node;
    }
    return node;
}

static void *owner_find(JNIEnv *env, OwnerList *list, jobject thiz)
{
    OwnerNode *node;
    pthread_mutex_lock(&list->lock);
    for (node = list->head; node != NULL; node = node->next) {
        if ((*env)->IsSameObject(env, node->owner, thiz))
            return node;
    }
    return NULL;
}

/* Unlinks thiz's state and returns it for the caller to free; NULL when it has none. */
static void *owner_take(JNIEnv *env, OwnerList *list, jobject thiz)
{
    OwnerNode **p;
    pthread_mutex_lock(&list->lock);
    for (p = &list->head; *p != NULL; p = &(*p)->next) {
        if ((*env)->IsSameObject(env, (*p)->owner, thiz)) {
            OwnerNode *node = *p;
            *p = node->next;
            (*env)->DeleteWeakGlobalRef(env, node->owner);
            return node;
        }
    }
    return NULL;
}

static void owner_unlock(OwnerList *list)
{
    pthread_mutex_unlock(&list->lock);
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
