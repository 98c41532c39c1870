#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar: their classes go to
# target/classes, their resources (two edits for Debian's aapt 1) join the app's own, and one aapt
# call makes R.java for the app and every library package with resources, plus target/resources.ap_.
set -euo pipefail
target=$1
stubs_ip=${2:-127.0.0.1}
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$target/aar"
res_args=()
packages=()
for aar in *.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$aar")
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' -e 's/android:lStar="[^"]*"//g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" 2>/dev/null || mkdir -p "$target/classes"; cd "$target/classes" && unzip -qn "$target/aar/$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$target/aar/$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 35 \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  ${assets[@]+"${assets[@]}"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

# The hosts the stand-in servers answer for, all at one loopback address.
mkdir -p "$target/stubs"
sed "s/^127\.0\.0\.1 /$stubs_ip /" "$root/stubs/hosts" > "$target/stubs/hosts"

# The stand-in server's TLS key, with every host it answers for, and a trust store holding its certificate.
if [ ! -f "$target/stubs/trust.p12" ]; then
  mkdir -p "$target/stubs"
  hosts=$(sed 's/^[^ ]* //' "$root/stubs/hosts" | tr ' ' '\n' | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -keystore "$target/stubs/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=stubs -ext "SAN=$hosts" >/dev/null 2>&1
  keytool -exportcert -keystore "$target/stubs/server.p12" -storepass changeit -alias stub -file "$target/stubs/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$target/stubs/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$target/stubs/stub.crt" >/dev/null 2>&1
fi

# The update files updates.example serves: the APK of stubs/update/AndroidManifest.xml signed (v1, JAR)
# with the update key, whose certificate the publisher announces, and the same APK signed with another key.
if [ ! -f "$target/stubs/other.apk" ]; then
  aapt package -f -M "$root/stubs/update/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/stubs/unsigned.apk"
  for key in update other; do
    rm -f "$target/stubs/$key.p12"
    keytool -genkeypair -keystore "$target/stubs/$key.p12" -storetype PKCS12 -storepass changeit -alias "$key" \
      -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$key" >/dev/null 2>&1
    cp "$target/stubs/unsigned.apk" "$target/stubs/$key.apk"
    jarsigner -keystore "$target/stubs/$key.p12" -storepass changeit "$target/stubs/$key.apk" "$key" >/dev/null
  done
fi
