#!/usr/bin/env bash
# Installs, where missing, the Debian tools the build uses: aapt, the framework resources it links against, unzip.
set -e
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
