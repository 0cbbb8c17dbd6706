/*
 * Stand-in for the maker's native library ("SDK"), which can't be had: the environment part.
 * EnvUtil hands it the home directory, which it keeps. JNIShaderScript asks it for the GLSL that
 * the real library hides; this stand-in holds no shader text and answers "no script" (0).
 */
#include <jni.h>
#include <limits.h>
#include <string.h>

static char g_home_dir[PATH_MAX];

JNIEXPORT void JNICALL Java_com_media_mediasdk_jniEnv_EnvUtil_SetHomeDir(JNIEnv *env, jclass cls, jstring homeDir)
{
    const char *dir;
    (void)cls;
    if (homeDir == NULL)
        return;
    dir = (*env)->GetStringUTFChars(env, homeDir, NULL);
    if (dir == NULL)
        return;
    strncpy(g_home_dir, dir, sizeof(g_home_dir) - 1);
    (*env)->ReleaseStringUTFChars(env, homeDir, dir);
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_OpenGL_processor_JNIShaderScript_GetMaxShaderScriptLen(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_OpenGL_processor_JNIShaderScript_GetShaderScript(JNIEnv *env, jclass cls, jint shaderType, jbyteArray scriptBuffer, jint bufferLen)
{
    (void)env;
    (void)cls;
    (void)shaderType;
    (void)scriptBuffer;
    (void)bufferLen;
    return 0;
}
