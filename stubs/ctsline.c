/*
 * Stand-in for the modem lines of the IDEA device's serial cable. A pseudo-terminal has none, so
 * TIOCMGET fails with ENOTTY and jssc's isCTS() is false. Preloaded (LD_PRELOAD) into the JVM, this
 * wraps ioctl and answers such a TIOCMGET with CTS and DSR set; every other call is the real one.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...) {
    static int (*real)(int, unsigned long, ...);
    va_list args;
    va_start(args, request);
    void *arg = va_arg(args, void *);
    va_end(args);
    if (!real) {
        real = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    }
    int result = real(fd, request, arg);
    if (result == -1 && errno == ENOTTY && request == TIOCMGET) {
        *(int *) arg = TIOCM_CTS | TIOCM_DSR;
        return 0;
    }
    return result;
}
