# Stand-in for the controller card, which these machines lack: a pseudo-terminal linked at
# /dev/ttyCARD0 that answers each command by writing back the bytes it received (an echo; the
# card's own protocol is not known). jSerialComm lists it as "PTY Device". Needs root.
import os, pty, signal, sys, tty

LINK = "/dev/ttyCARD0"

master, slave = pty.openpty()
tty.setraw(slave)
name = os.ttyname(slave)
if os.path.islink(LINK):
    os.remove(LINK)
os.symlink(name, LINK)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
print("card stand-in on " + LINK + " -> " + name, flush=True)
try:
    while True:
        os.write(master, os.read(master, 1024))
except KeyboardInterrupt:
    pass
finally:
    if os.path.islink(LINK) and os.readlink(LINK) == name:
        os.remove(LINK)
