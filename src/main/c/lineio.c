/*
 * Line I/O shared by the nativeportio and nativekbdio JNI libraries.
 */
#include "lineio.h"

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

int lineio_throw(JNIEnv *env, const char *what)
{
	char msg[256];
	jclass cls;

	snprintf(msg, sizeof(msg), "%s: %s", what, strerror(errno));
	cls = (*env)->FindClass(env, "java/io/IOException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
	return -1;
}

int lineio_open(JNIEnv *env, jstring path, const char *what)
{
	struct termios tio;
	const char *name;
	char msg[300];
	int fd;

	if (path == NULL) {
		errno = EINVAL;
		return lineio_throw(env, what);
	}
	name = (*env)->GetStringUTFChars(env, path, NULL);
	if (name == NULL)
		return -1;
	fd = open(name, O_RDWR | O_NOCTTY | O_NONBLOCK);
	snprintf(msg, sizeof(msg), "%s %s", what, name);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return lineio_throw(env, msg);
	/* A terminal is made raw: no echo, no CR/NL mapping, no flow or signal characters;
	 * VMIN = VTIME = 0 so that a read returns at once with what is there. */
	if (isatty(fd) && tcgetattr(fd, &tio) == 0) {
		cfmakeraw(&tio);
		tio.c_cflag |= CLOCAL | CREAD;
		tio.c_cc[VMIN] = 0;
		tio.c_cc[VTIME] = 0;
		if (tcsetattr(fd, TCSANOW, &tio) != 0) {
			lineio_throw(env, msg);
			close(fd);
			return -1;
		}
	}
	return fd;
}

int lineio_read(JNIEnv *env, int fd, jbyteArray buf, jint n, const char *what)
{
	jbyte tmp[4096];
	jsize len;
	ssize_t got;

	if (buf == NULL)
		return 0;
	len = (*env)->GetArrayLength(env, buf);
	if (n > len)
		n = len;
	if (n > (jint)sizeof(tmp))
		n = sizeof(tmp);
	if (n <= 0)
		return 0;
	do {
		got = read(fd, tmp, n);
	} while (got < 0 && errno == EINTR);
	if (got < 0)
		return errno == EAGAIN ? 0 : lineio_throw(env, what);
	(*env)->SetByteArrayRegion(env, buf, 0, (jsize)got, tmp);
	return (int)got;
}

int lineio_write(JNIEnv *env, int fd, jbyteArray buf, jint n, const char *what)
{
	struct pollfd pfd;
	jbyte *data;
	jsize len;
	jint done = 0;
	ssize_t put;

	if (buf == NULL)
		return 0;
	len = (*env)->GetArrayLength(env, buf);
	if (n > len)
		n = len;
	if (n <= 0)
		return 0;
	data = (*env)->GetByteArrayElements(env, buf, NULL);
	if (data == NULL)
		return -1;
	while (done < n) {
		put = write(fd, data + done, n - done);
		if (put >= 0) {
			done += put;
		} else if (errno == EAGAIN) {
			/* the line's output buffer is full: wait until it drains */
			pfd.fd = fd;
			pfd.events = POLLOUT;
			poll(&pfd, 1, 1000);
		} else if (errno != EINTR) {
			(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
			return lineio_throw(env, what);
		}
	}
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return done;
}

int lineio_count(JNIEnv *env, int fd, const char *what)
{
	int count = 0;

	if (ioctl(fd, FIONREAD, &count) != 0)
		return lineio_throw(env, what);
	return count;
}

int lineio_close(JNIEnv *env, int fd, const char *what)
{
	if (close(fd) != 0)
		return lineio_throw(env, what);
	return 0;
}
