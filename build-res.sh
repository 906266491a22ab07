#!/bin/bash
# Unpacks the support library AARs into the class path and makes R and the resource APK with aapt.
set -e
cd "$(dirname "$0")"
aars=target/aar
res=(-S src/main/res)
pkgs=()
for a in "$aars"/*.aar; do
	d="${a%.aar}"
	rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
	out=target/classes
	[ "$(basename "$d")" = monitor ] && out=target/test-classes
	mkdir -p "$out" && unzip -qo "$d/classes.jar" -d "$out"
	[ -d "$d/res" ] && res+=(-S "$d/res")
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
mkdir -p target/generated-sources/aidl
for f in $(find src/main/aidl -name '*.aidl' -exec grep -L '^parcelable' {} +); do
	aidl --lang=java -Isrc/main/aidl -o target/generated-sources/aidl "$f"
done
