#!/usr/bin/env bash
# Starts a system D-Bus and Debian's avahi-daemon (the real mDNS responder) for a run here.
# The daemon lives in a network namespace of its own whose only interface is a multicast-capable
# loopback (allow-interfaces=lo), so no mDNS packet leaves the machine; the program and
# avahi-browse reach it over D-Bus from outside the namespace.
set -eu
mkdir -p /run/dbus
dbus-uuidgen --ensure
if ! dbus-send --system --dest=org.freedesktop.DBus --print-reply / org.freedesktop.DBus.GetId >/dev/null 2>&1; then
  rm -f /run/dbus/pid
  dbus-daemon --system --fork
fi
# A bus started before avahi-daemon was installed must read its D-Bus policy.
dbus-send --system --type=method_call --dest=org.freedesktop.DBus / org.freedesktop.DBus.ReloadConfig
# /run outlives a restart here: a namespace file left from before it no longer enters one.
if ! ip netns exec avahi-lo true 2>/dev/null; then
  ip netns delete avahi-lo 2>/dev/null || rm -f /run/netns/avahi-lo
  ip netns add avahi-lo
fi
ip netns exec avahi-lo ip link set lo multicast on up
conf=/run/avahi-lo.conf
printf '[server]\nallow-interfaces=lo\nuse-ipv6=no\n[publish]\npublish-hinfo=no\npublish-workstation=no\n' > "$conf"
if ! avahi-daemon --check 2>/dev/null; then
  rm -f /run/avahi-daemon/pid
  ip netns exec avahi-lo avahi-daemon --daemonize --no-chroot --file "$conf"
fi
for _ in $(seq 50); do avahi-browse -at >/dev/null 2>&1 && exit 0; sleep 0.2; done
echo "avahi-daemon did not come up" >&2; exit 1
