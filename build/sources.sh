#!/usr/bin/env bash
# Lays out what the compilers build: the AAR classes go into target/classes (Maven puts no AAR on a class
# path), the resources are compiled (build/res.sh), and target/src gets src/main/java less the files that
# build/excluded.txt names, with each stubs/<library>/ stand-in and the generated R classes.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
mkdir -p target/classes target/aars
for f in target/aar-files/*.aar; do
  d=target/aars/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done
for aar in target/aars/*/; do
  [ -f "$aar/.unpacked" ] && continue
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes 2>/dev/null || true
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && { unzip -qo "$jar" -d target/classes 2>/dev/null || true; }; done
  touch "$aar/.unpacked"
done
if [ -f build/res.sh ] && { [ ! -f target/res/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml build/res.sh -newer target/res/resources.ap_ | head -1)" ]; }; then
  bash build/res.sh
fi
rm -rf target/src && mkdir -p target/src
python3 - <<'EOF'
import os, re, shutil
def patterns(name):  # bash-style globs: * stays within a folder, ** crosses folders
    if not os.path.exists(name):
        return None
    globs = [l.split()[0] for l in open(name) if l.strip() and not l.startswith('#')]
    return [re.compile(re.escape(g).replace(r'\*\*', '.*').replace(r'\*', '[^/]*') + '$') for g in globs]
pats = patterns('build/excluded.txt')
for d, _, files in os.walk('src/main/java'):
    for f in files:
        src = os.path.join(d, f)
        rel = os.path.relpath(src, 'src/main/java')
        if f.endswith(('.kt', '.java')) and not any(p.match(rel) for p in pats):
            os.makedirs(os.path.join('target/src', os.path.dirname(rel)), exist_ok=True)
            shutil.copy(src, os.path.join('target/src', rel))
EOF
for stub in stubs/*/; do [ "$stub" = stubs/server/ ] || cp -r "$stub". target/src/; done
[ -d target/generated-sources/r ] && cp -r target/generated-sources/r/. target/src/
exit 0
