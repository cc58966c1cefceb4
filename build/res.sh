#!/usr/bin/env bash
# Compiles src/main/res and the resources of every unpacked AAR (target/aars/*/res) with Debian's aapt into
# one resource table (target/res/resources.ap_) and writes the R classes to target/generated-sources/r.
# Maven runs it in generate-resources, from the project root, after unpacking the AARs.
# The R.java files that the first commit holds stay the source for their packages; res/values/public.xml
# gives their resources the same numbers in the table.
set -euo pipefail

FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
OUT=target
GEN=$OUT/generated-sources/r
AARRES=$OUT/aar-res
# packages whose R the code imports but for which no AAR and no first-commit R.java exists
EXTRA_PACKAGES=nexus.wallet
# packages whose R.java the first commit holds (src/main/java/<package>/R.java)
OWN_R="us.jalrelin.app nexus.appui nexus.chatui nexus.call nexus.billing nexus.chat nexus.passport nexus.core androidx.core com.valvotor com.nexus.webrtc"

command -v aapt >/dev/null || { echo "res.sh: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "res.sh: $FW missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$AARRES" "$GEN" "$OUT/res" "$OUT/assets"
mkdir -p "$AARRES" "$GEN" "$OUT/res" "$OUT/assets" "$OUT/classes/com/android/tools"

# framework attributes this framework-res (Android 10) knows
FWATTRS=$OUT/res/framework-attrs.txt
aapt dump resources "$FW" | grep -oE 'spec resource 0x0101[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
    | sed 's#.*/##' | sort -u > "$FWATTRS"

# aapt requires the attr type to be the table's first type (0x01), where the first commit's R.java has anim,
# animator, array, attr as 0x01..0x04. aapt compiles a copy whose public.xml turns those four around
# (attr 0x01, anim 0x02, animator 0x03, array 0x04); the pass after aapt gives them back their R.java numbers.
mkdir -p "$OUT/res/src"
cp -rL src/main/res "$OUT/res/src/res"
sed -i -E 's/id="0x7f0([1-4])/id="0x7f0P\1/; s/0x7f0P1/0x7f02/; s/0x7f0P2/0x7f03/; s/0x7f0P3/0x7f04/; s/0x7f0P4/0x7f01/' \
    "$OUT/res/src/res/values/public.xml"
RES_ARGS=(-S "$OUT/res/src/res")
# foreground service types newer than Android 10 (microphone, camera) aren't in this framework
sed -E 's/\|(microphone|camera)//g; s/"(microphone|camera)\|/"/g' "$MANIFEST" > "$OUT/res/src/AndroidManifest.xml"
PACKAGES=$EXTRA_PACKAGES
for aar in "$OUT"/aars/*/; do
    name=$(basename "$aar")
    [ -f "$aar/AndroidManifest.xml" ] || continue
    pkg=$(grep -oE 'package="[^"]+"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        dest=$AARRES/$name
        mkdir -p "$dest"
        for d in "$aar"/res/*/; do
            d=$(basename "$d")
            # configurations for Android 11 and later can't link against this framework and are
            # never chosen on it; nor are watch ones
            v=$(sed -nE 's/.*-v([0-9]+)(-.*)?$/\1/p' <<<"$d")
            if [ -n "$v" ] && [ "$v" -gt 29 ]; then continue; fi
            case "$d" in *-watch*) continue ;; esac
            cp -r "$aar/res/$d" "$dest/$d"
        done
        # aapt2 forms that aapt doesn't read: <id name=".."/>, formats given to android: attributes in
        # styleables, fractions as <dimen>, and <macro> (its value is put in place of each @macro/ reference)
        find "$dest" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
            -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
        # aapt wants an id made (@+id) before a layout refers to it (@id)
        find "$dest" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$dest" || true)
        if [ -n "$macros" ]; then
            script=$OUT/res/$name-macros.sed
            sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#\1\t\2#' <<<"$macros" \
                | awk -F'\t' '{ v=$2; gsub(/[\\&#]/, "\\\\&", v); print "s#@macro/" $1 "([^A-Za-z0-9_]|$)#" v "\\1#g" }' > "$script"
            grep -rlE '@macro/|<macro ' "$dest" | while read -r f; do
                sed -i -E -f "$script" -e '/<macro name=/d' "$f"
            done
        fi
        # drop what names framework attributes newer than Android 10 (e.g. android:lStar)
        unknown=$(grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$dest" 2>/dev/null \
            | sed -E 's/name="android:([A-Za-z0-9_]+)"/\1/; s/android:([A-Za-z0-9_]+)=/\1/' | sort -u \
            | comm -23 - "$FWATTRS" || true)
        for a in $unknown; do
            grep -rlE "name=\"android:$a\"|android:$a=" "$dest" | while read -r f; do
                sed -i -E "/<[a-z]+ [^>]*name=\"android:$a\"[^>]*\/>/d; /<item name=\"android:$a\">.*<\/item>/d; s/ android:$a=\"[^\"]*\"//g" "$f"
            done
        done
        RES_ARGS+=(-S "$dest")
    fi
    if [ -n "$pkg" ] && [[ ":$PACKAGES:" != *":$pkg:"* ]]; then
        PACKAGES=$PACKAGES:$pkg
        if [ -f "$aar/R.txt" ]; then echo "$pkg $aar/R.txt" >> "$OUT/res/rtxt.list"; fi
    fi
    if [ -d "$aar/assets" ] && [ -n "$(ls -A "$aar/assets")" ]; then cp -r "$aar/assets/." "$OUT/assets/"; fi
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$OUT/assets/"; fi
ASSET_ARGS=()
if [ -n "$(ls -A "$OUT/assets")" ]; then ASSET_ARGS=(-A "$OUT/assets"); fi

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$OUT/res/src/AndroidManifest.xml" -I "$FW" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
    --extra-packages "$PACKAGES" \
    -J "$GEN" -F "$OUT/res/resources.ap_"

for p in $OWN_R; do rm -f "$GEN/${p//.//}/R.java"; done

# give anim, animator, array and attr back the type numbers of the first commit's R.java: in the table,
# in the compiled XML files and in the generated R.java files (aapt 0x01 attr, 0x02 anim, 0x03 animator,
# 0x04 array -> 0x04, 0x01, 0x02, 0x03; entry numbers stay)
python3 - "$OUT/res/resources.ap_" <<'PY'
import struct, sys, zipfile, shutil
P = {1: 4, 2: 1, 3: 2, 4: 3}
def rid(v):
    t = (v >> 16) & 0xff
    return (v & 0xff00ffff) | (P[t] << 16) if v >> 24 == 0x7f and t in P else v
def u32(b, o, f=None):
    v = struct.unpack_from('<I', b, o)[0]
    if f: struct.pack_into('<I', b, o, f(v))
    return v
def value(b, o):  # Res_value at o: references and attribute references hold ids
    if b[o + 3] in (0x01, 0x02, 0x07, 0x08): u32(b, o + 4, rid)
def arsc(b):
    o = struct.unpack_from('<H', b, 2)[0]
    while o < len(b):
        typ, hsz, size = struct.unpack_from('<HHI', b, o)
        if typ == 0x200 and u32(b, o + 8) == 0x7f:
            ts = o + u32(b, o + 268)  # type name pool: type n is string n-1
            offs = ts + struct.unpack_from('<H', b, ts + 2)[0]
            old = {t: u32(b, offs + 4 * (t - 1)) for t in P}
            for t, n in P.items(): struct.pack_into('<I', b, offs + 4 * (n - 1), old[t])
            c = o + hsz
            while c < o + size:
                ct, chs, cs = struct.unpack_from('<HHI', b, c)
                if ct in (0x201, 0x202) and b[c + 8] in P: b[c + 8] = P[b[c + 8]]
                if ct == 0x201:
                    n, start = u32(b, c + 12), u32(b, c + 16)
                    for i in range(n):
                        eo = u32(b, c + chs + 4 * i)
                        if eo == 0xffffffff: continue
                        e = c + start + eo
                        esz, flags = struct.unpack_from('<HH', b, e)
                        if flags & 1:
                            u32(b, e + 8, rid)
                            for k in range(u32(b, e + 12)):
                                m = e + esz + 12 * k
                                u32(b, m, rid); value(b, m + 4)
                        else:
                            value(b, e + esz)
                c += cs
        o += size
def xml(b):
    o = struct.unpack_from('<H', b, 2)[0]
    while o < len(b):
        typ, hsz, size = struct.unpack_from('<HHI', b, o)
        if typ == 0x180:
            for k in range(o + hsz, o + size, 4): u32(b, k, rid)
        elif typ == 0x102:
            x = o + hsz
            start, asz, cnt = struct.unpack_from('<HHH', b, x + 8)
            for k in range(cnt): value(b, x + start + asz * k + 12)
        elif typ == 0x104:
            value(b, o + hsz + 4)
        o += size
src = sys.argv[1]; tmp = src + '.tmp'
with zipfile.ZipFile(src) as zi, zipfile.ZipFile(tmp, 'w') as zo:
    for info in zi.infolist():
        b = bytearray(zi.read(info))
        if info.filename == 'resources.arsc': arsc(b)
        elif info.filename.endswith('.xml') and b[:2] == b'\x03\x00': xml(b)
        zo.writestr(info, bytes(b))
shutil.move(tmp, src)
PY
# aapt puts every resource of the table, with javadoc, in every package's R.java; a library's R keeps the
# names of its R.txt (as the Android Gradle plugin does), nexus.wallet keeps all of them
python3 - "$GEN" "$OUT/res/rtxt.list" <<'PY'
import os, re, sys
gen, lst = sys.argv[1], sys.argv[2]
rtxt = dict(l.split() for l in open(lst)) if os.path.exists(lst) else {}
for d, _, files in os.walk(gen):
    if 'R.java' not in files: continue
    path = os.path.join(d, 'R.java')
    pkg = os.path.relpath(d, gen).replace(os.sep, '.')
    keep = None
    if pkg in rtxt:
        keep = {tuple(l.split()[1:3]) for l in open(rtxt[pkg]) if len(l.split()) > 2}
    src = re.sub(r'/\*.*?\*/', '', open(path).read(), flags=re.S)
    out, cls, skip = [], None, False
    for line in src.splitlines():
        if not line.strip(): continue
        m = re.search(r'static final class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'static (?:final )?int(\[\])? (\w+)\s*=', line)
        if m:
            skip = keep is not None and (cls, m.group(2)) not in keep
            if not skip: out.append(line)
            skip = skip and not line.rstrip().endswith(';')
            continue
        if skip:
            skip = not line.rstrip().endswith(';')
            continue
        out.append(line)
    open(path, 'w').write('\n'.join(out) + '\n')
PY
find "$GEN" -name R.java -exec sed -i -E 's/0x7f0([1-4])([0-9a-f]{4})/0x7fP\1\2/g; s/0x7fP1/0x7f04/g; s/0x7fP2/0x7f01/g; s/0x7fP3/0x7f02/g; s/0x7fP4/0x7f03/g' {} +

{
    echo "android_resource_apk=$PWD/$OUT/res/resources.ap_"
    echo "android_merged_manifest=$PWD/$MANIFEST"
    echo "android_custom_package=us.jalrelin.app"
    if [ -n "$(ls -A "$OUT/assets")" ]; then echo "android_merged_assets=$PWD/$OUT/assets"; fi
} > "$OUT/classes/com/android/tools/test_config.properties"
