#!/bin/sh
# Stand-in for the maker's package signing tool: signs a firmware package with the phone
# stand-in's test key the way RecoverySystem.verifyPackage checks it (a whole-file PKCS#7
# signature in the zip comment, ended by the 6-byte footer).
# Usage: sign-package.sh unsigned.zip signed.zip [key.pem cert.pem]
set -e
dir=$(dirname "$0")
key=${3:-$dir/keys/testkey.pem}
cert=${4:-$dir/keys/testkey.x509.pem}
tmp=$(mktemp -d)
cp "$1" "$tmp/in.zip"
# The zip must end with an empty comment: its last two bytes (the comment length) are 0.
[ "$(tail -c 2 "$tmp/in.zip" | od -An -tx1 | tr -d ' \n')" = "0000" ] || { echo "zip has a comment" >&2; exit 1; }
# Everything but the comment length is signed.
head -c -2 "$tmp/in.zip" > "$tmp/data"
openssl cms -sign -binary -noattr -nosmimecap -md sha256 -in "$tmp/data" -signer "$cert" -inkey "$key" -outform DER -out "$tmp/sig"
n=$(( $(wc -c < "$tmp/sig") + 6 ))
lo=$(printf '\\%03o' $((n & 255))); hi=$(printf '\\%03o' $((n >> 8)))
{ cat "$tmp/data"; printf "$lo$hi"; cat "$tmp/sig"; printf "$lo$hi\377\377$lo$hi"; } > "$2"
rm -rf "$tmp"
