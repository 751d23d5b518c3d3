/*
 * nativeportio: JNI library behind com.elralia.jpos.fjnativeiors232.nativeportio, the serial
 * ports of the POS devices (Linux termios and ioctl).
 */
#include "com_elralia_jpos_fjnativeiors232_nativeportio.h"
#include "lineio.h"

#include <errno.h>
#include <ifaddrs.h>
#include <linux/if_packet.h>
#include <net/if.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <termios.h>

#define PORTIO(name) Java_com_elralia_jpos_fjnativeiors232_nativeportio_##name

/*
 * A pseudo-terminal (the device stand-ins) has no modem-control lines: TIOCMGET and TIOCMBIS
 * fail there with ENOTTY (EINVAL on some drivers). Such a port is taken as a three-wire line:
 * setting DTR or RTS does nothing and succeeds, CTS, DSR and CD read as asserted, RI and the
 * outputs as not. A real UART keeps its real lines.
 */
static int no_modem_lines(void)
{
	return errno == ENOTTY || errno == EINVAL;
}

static jboolean modem_line(JNIEnv *env, int fd, int bit, jboolean threewire, const char *what)
{
	int bits;

	if (ioctl(fd, TIOCMGET, &bits) == 0)
		return (bits & bit) ? JNI_TRUE : JNI_FALSE;
	if (no_modem_lines())
		return threewire;
	lineio_throw(env, what);
	return JNI_FALSE;
}

static jint set_modem_line(JNIEnv *env, int fd, int bit, jboolean on, const char *what)
{
	if (ioctl(fd, on ? TIOCMBIS : TIOCMBIC, &bit) == 0 || no_modem_lines())
		return 0;
	return lineio_throw(env, what);
}

static speed_t baud(int speed)
{
	switch (speed) {
	case 300: return B300;
	case 600: return B600;
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	default: return 0;
	}
}

JNIEXPORT jint JNICALL PORTIO(PortOpen)(JNIEnv *env, jobject self, jstring portName)
{
	return lineio_open(env, portName, "PortOpen");
}

JNIEXPORT jint JNICALL PORTIO(PortClose)(JNIEnv *env, jobject self, jint fd)
{
	return lineio_close(env, fd, "PortClose");
}

JNIEXPORT jint JNICALL PORTIO(PortGetReadCount)(JNIEnv *env, jobject self, jint fd)
{
	return lineio_count(env, fd, "PortGetReadCount");
}

JNIEXPORT jint JNICALL PORTIO(PortRead)(JNIEnv *env, jobject self, jint fd, jbyteArray buf, jint count)
{
	return lineio_read(env, fd, buf, count, "PortRead");
}

JNIEXPORT jint JNICALL PORTIO(PortWrite)(JNIEnv *env, jobject self, jint fd, jbyteArray buf, jint count)
{
	return lineio_write(env, fd, buf, count, "PortWrite");
}

JNIEXPORT jint JNICALL PORTIO(PortPurge)(JNIEnv *env, jobject self, jint fd, jboolean in, jboolean out)
{
	int queue = in && out ? TCIOFLUSH : in ? TCIFLUSH : TCOFLUSH;

	if ((in || out) && tcflush(fd, queue) != 0)
		return lineio_throw(env, "PortPurge");
	return 0;
}

/*
 * Speed as the literal baud rate, dataBits 5..8, stopBits 1 or 2, parity 0 none, 1 odd,
 * 2 even. The line stays raw and reads never block: the last argument, a minimum read size,
 * is not used as VMIN since callers read only what PortGetReadCount reported.
 */
JNIEXPORT jint JNICALL PORTIO(PortSetParams)(JNIEnv *env, jobject self, jint fd, jint speed,
	jint dataBits, jint stopBits, jint parity, jint rxBuffSize)
{
	static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
	struct termios tio;
	speed_t rate = baud(speed);

	if (rate == 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 2
			|| parity < 0 || parity > 2) {
		errno = EINVAL;
		return lineio_throw(env, "PortSetParams");
	}
	if (tcgetattr(fd, &tio) != 0)
		return lineio_throw(env, "PortSetParams");
	cfmakeraw(&tio);
	tio.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD);
	tio.c_cflag |= CLOCAL | CREAD | sizes[dataBits - 5];
	if (stopBits == 2)
		tio.c_cflag |= CSTOPB;
	if (parity != 0)
		tio.c_cflag |= parity == 1 ? (PARENB | PARODD) : PARENB;
	tio.c_cc[VMIN] = 0;
	tio.c_cc[VTIME] = 0;
	cfsetispeed(&tio, rate);
	cfsetospeed(&tio, rate);
	if (tcsetattr(fd, TCSANOW, &tio) != 0)
		return lineio_throw(env, "PortSetParams");
	return 0;
}

JNIEXPORT jint JNICALL PORTIO(PortSetHWFlowControl)(JNIEnv *env, jobject self, jint fd, jboolean on)
{
	struct termios tio;

	if (tcgetattr(fd, &tio) != 0)
		return lineio_throw(env, "PortSetHWFlowControl");
	if (on)
		tio.c_cflag |= CRTSCTS;
	else
		tio.c_cflag &= ~CRTSCTS;
	if (tcsetattr(fd, TCSANOW, &tio) != 0)
		return lineio_throw(env, "PortSetHWFlowControl");
	return 0;
}

JNIEXPORT jint JNICALL PORTIO(PortSetDTR)(JNIEnv *env, jobject self, jint fd, jboolean on)
{
	return set_modem_line(env, fd, TIOCM_DTR, on, "PortSetDTR");
}

JNIEXPORT jint JNICALL PORTIO(PortSetRTS)(JNIEnv *env, jobject self, jint fd, jboolean on)
{
	return set_modem_line(env, fd, TIOCM_RTS, on, "PortSetRTS");
}

JNIEXPORT jboolean JNICALL PORTIO(PortIsCTS)(JNIEnv *env, jobject self, jint fd)
{
	return modem_line(env, fd, TIOCM_CTS, JNI_TRUE, "PortIsCTS");
}

JNIEXPORT jboolean JNICALL PORTIO(PortIsDSR)(JNIEnv *env, jobject self, jint fd)
{
	return modem_line(env, fd, TIOCM_DSR, JNI_TRUE, "PortIsDSR");
}

JNIEXPORT jboolean JNICALL PORTIO(PortIsCD)(JNIEnv *env, jobject self, jint fd)
{
	return modem_line(env, fd, TIOCM_CD, JNI_TRUE, "PortIsCD");
}

JNIEXPORT jboolean JNICALL PORTIO(PortIsRI)(JNIEnv *env, jobject self, jint fd)
{
	return modem_line(env, fd, TIOCM_RI, JNI_FALSE, "PortIsRI");
}

JNIEXPORT jboolean JNICALL PORTIO(PortIsDTR)(JNIEnv *env, jobject self, jint fd)
{
	return modem_line(env, fd, TIOCM_DTR, JNI_FALSE, "PortIsDTR");
}

JNIEXPORT jboolean JNICALL PORTIO(PortIsRTS)(JNIEnv *env, jobject self, jint fd)
{
	return modem_line(env, fd, TIOCM_RTS, JNI_FALSE, "PortIsRTS");
}

/* The hardware address of the first interface that has one, loopback aside. */
JNIEXPORT jint JNICALL PORTIO(GetMACAddress)(JNIEnv *env, jobject self, jbyteArray addressBuffer)
{
	struct ifaddrs *list, *ifa;
	struct sockaddr_ll *ll = NULL;
	jint count = 0;
	int i;

	if (getifaddrs(&list) != 0)
		return lineio_throw(env, "GetMACAddress");
	for (ifa = list; ifa != NULL && count == 0; ifa = ifa->ifa_next) {
		if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_PACKET
				|| (ifa->ifa_flags & IFF_LOOPBACK))
			continue;
		ll = (struct sockaddr_ll *)ifa->ifa_addr;
		for (i = 0; i < ll->sll_halen; i++)
			if (ll->sll_addr[i] != 0)
				count = ll->sll_halen;
	}
	if (count > (*env)->GetArrayLength(env, addressBuffer))
		count = (*env)->GetArrayLength(env, addressBuffer);
	if (count > 0)
		(*env)->SetByteArrayRegion(env, addressBuffer, 0, count, (jbyte *)ll->sll_addr);
	freeifaddrs(list);
	return count;
}
