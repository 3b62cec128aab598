#!/bin/sh
# Stand-in for the phone's paths that TracerouteMonitor uses, which don't exist on this machine:
# the app's data folder (/data/data/com.lansalio.app.netspeed) and /system/bin/chmod as the
# machine's chmod. Run once before the tests and the start.
set -e
mkdir -p /data/data/com.lansalio.app.netspeed /system/bin
[ -e /system/bin/chmod ] || ln -s "$(command -v chmod)" /system/bin/chmod
