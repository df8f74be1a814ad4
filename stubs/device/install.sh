#!/bin/sh
# Stand-in for the phone's programs (run as root): links /system/bin/screencap and
# /system/bin/screenshot to the stand-ins beside this script, /system/bin/sh to /bin/sh, and
# creates /data, which the su path lists.
set -e
here=$(dirname "$(readlink -f "$0")")
mkdir -p /system/bin /data
ln -sf "$here/screencap" /system/bin/screencap
ln -sf "$here/screenshot" /system/bin/screenshot
ln -sf /bin/sh /system/bin/sh
