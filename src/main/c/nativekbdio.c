/*
 * nativekbdio: JNI library behind com.elralia.jpos.fjnativeiokbd.nativekbdio, the POS
 * keyboard controller's device file (/dev/fjkbd).
 */
#include "com_elralia_jpos_fjnativeiokbd_nativekbdio.h"
#include "lineio.h"

JNIEXPORT jint JNICALL Java_com_elralia_jpos_fjnativeiokbd_nativekbdio_kbdOpen
  (JNIEnv *env, jobject self, jstring device)
{
	return lineio_open(env, device, "kbdOpen");
}

JNIEXPORT jint JNICALL Java_com_elralia_jpos_fjnativeiokbd_nativekbdio_kbdClose
  (JNIEnv *env, jobject self, jint fd)
{
	return lineio_close(env, fd, "kbdClose");
}

JNIEXPORT jint JNICALL Java_com_elralia_jpos_fjnativeiokbd_nativekbdio_kbdWrite
  (JNIEnv *env, jobject self, jint fd, jbyteArray buf, jint len)
{
	return lineio_write(env, fd, buf, len, "kbdWrite");
}

JNIEXPORT jint JNICALL Java_com_elralia_jpos_fjnativeiokbd_nativekbdio_kbdRead
  (JNIEnv *env, jobject self, jint fd, jbyteArray buf, jint len)
{
	return lineio_read(env, fd, buf, len, "kbdRead");
}

JNIEXPORT jint JNICALL Java_com_elralia_jpos_fjnativeiokbd_nativekbdio_kbdGetReadCount
  (JNIEnv *env, jobject self, jint fd)
{
	return lineio_count(env, fd, "kbdGetReadCount");
}
