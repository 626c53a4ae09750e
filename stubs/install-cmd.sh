#!/bin/sh
# Puts the `cmd` stand-in where DexOptTool's status script looks (/system/bin, with the sed and
# head it uses there) and on the PATH (/usr/local/bin). Needs root; the build runs it.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /system/bin
install -m 755 "$here/cmd" /system/bin/cmd
install -m 755 "$here/cmd" /usr/local/bin/cmd
ln -sf "$(command -v sed)" /system/bin/sed
ln -sf "$(command -v head)" /system/bin/head
