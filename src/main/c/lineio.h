/*
 * Line I/O shared by the nativeportio and nativekbdio JNI libraries: raw,
 * non-blocking file descriptors, IOException on failure.
 */
#ifndef LINEIO_H
#define LINEIO_H

#include <jni.h>

/* Throws java.io.IOException "<what>: <strerror(errno)>"; returns -1. */
int lineio_throw(JNIEnv *env, const char *what);

/* Opens path read/write, non-blocking, raw if it is a terminal; throws on failure. */
int lineio_open(JNIEnv *env, jstring path, const char *what);

/* Reads what is waiting, at most n bytes and never past the array; 0 when nothing is. */
int lineio_read(JNIEnv *env, int fd, jbyteArray buf, jint n, const char *what);

/* Writes the first n bytes of buf, all of them. */
int lineio_write(JNIEnv *env, int fd, jbyteArray buf, jint n, const char *what);

/* Bytes waiting to be read (FIONREAD). */
int lineio_count(JNIEnv *env, int fd, const char *what);

int lineio_close(JNIEnv *env, int fd, const char *what);

#endif
