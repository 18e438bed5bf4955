#!/usr/bin/env bash
# Stand-in for the SVP's web server: lays out the export tool's jars under stubs/target/svp, at 001's
# path (/san/) and at 002's (/dev/storage/83<MODEL>00<SERIAL>/htdocs/san/), and serves them on
# 127.0.0.1. JSanExport.jar is the stand-in tool built by `mvn -B verify`; the other jars are blank.
# Usage: stubs/svp.sh PORT SERIAL MODEL   (e.g. stubs/svp.sh 51100 123456 40)
set -e
port=$1 serial=$2 model=$3
stubs=$(cd "$(dirname "$0")" && pwd)
root=$stubs/target/svp
san002=$root/dev/storage/83${model}00${serial}/htdocs/san

rm -rf "$root"
mkdir -p "$root/san" "$san002"
for jar in JSanRmiApiEx JSanRmiApiSx JSanRmiServerEx JSanRmiServerSx JSanRmiServerUx; do
    : > "$root/san/$jar.jar"
done
for jar in JSanRmiApiSx JSanRmiServerUx SanRmiApi; do
    : > "$san002/$jar.jar"
done
cp "$stubs/target/JSanExport.jar" "$root/san/"
cp "$stubs/target/JSanExport.jar" "$san002/"

exec python3 -m http.server --bind 127.0.0.1 --directory "$root" "$port"
