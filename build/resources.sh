#!/usr/bin/env bash
# Unpacks AAR classes onto the class path and links all resources with Debian's aapt into R.java and resources.ap_.
# Resource ids: the tables in src/main/java/app/resources (*Ids, StringResources, Colors, Dimens, Integers) hold the
# id of every resource the code uses. Each build pins every table entry that src/main/res or an AAR defines to the
# table's value (<public> in target/res-public/values/public.xml; the type comes from the id's type byte), so R and
# the tables agree (src/test/java/app/resources/ResourceIdsTest checks it). To add a resource under a table's name (a
# layout, say: src/main/res/layout/NAME.xml for LayoutIds.NAME), just add it: the next build pins it. A view id the
# tables hold is defined in res/values/ids.xml already (use @id/NAME); a new one needs no pin (@+id/NAME).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/classes $T/generated-sources/r $T/res-fixed
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res"; exit 1; }
FW=/usr/share/android-framework-res/framework-res.apk
S=(); PK=()
for a in $T/aar-files/*.aar; do n=$(basename "$a" .aar); [ -d "$T/aar/$n" ] || { mkdir -p "$T/aar/$n"; unzip -qo "$a" -d "$T/aar/$n"; }; done
for d in $T/aar/*/; do
  n=$(basename "$d")
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'META-INF/services/*' || [ $? -eq 11 ])
  if [ -d "$d/res" ]; then
    rm -rf "$T/res-fixed/$n"; cp -r "$d/res" "$T/res-fixed/$n"
    find "$T/res-fixed/$n" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$T/res-fixed/$n")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); PK+=("$p")
  fi
done
# android:lStar (API 31) is missing from Debian's framework-res; a one-attribute framework extension supplies its id.
mkdir -p $T/fx/res/values
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $T/fx/AndroidManifest.xml
printf '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n' > $T/fx/res/values/attrs.xml
aapt package -f -x -M $T/fx/AndroidManifest.xml -S $T/fx/res -F $T/fx/fx.apk
mkdir -p $T/res-public/values
python3 - $T/res-public/values/public.xml src/main/res "${S[@]}" <<'EOF'
import glob, os, re, sys
types = {1: 'anim', 3: 'array', 4: 'attr', 5: 'bool', 6: 'color', 7: 'dimen', 8: 'drawable', 9: 'id', 10: 'integer',
         12: 'layout', 14: 'menu', 15: 'plurals', 17: 'string', 18: 'style'}
known = set(types.values()) | {'animator', 'font', 'fraction', 'interpolator', 'mipmap', 'raw', 'transition', 'xml'}
defined = set()  # (type, name with '.' as '_', name)
for d in [a for a in sys.argv[2:] if a != '-S']:
    for sub in os.listdir(d):
        for f in glob.glob(f'{d}/{sub}/*'):
            if not sub.startswith('values'):
                n = os.path.basename(f).split('.')[0]; defined.add((sub.split('-')[0], n, n)); continue
            for tag, attrs in re.findall(r'<([\w-]+)\s([^>]*\bname="[^"]+"[^>]*)>', open(f, encoding='utf-8').read()):
                n = re.search(r'\bname="([^"]+)"', attrs).group(1); ty = re.search(r'\btype="(\w+)"', attrs)
                ty = ty.group(1) if tag == 'item' and ty else {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                defined.add((ty, n.replace('.', '_'), n))
names = {(t, k): n for t, k, n in defined if t in known}
# aapt v1 aborts unless type 1 is attr ("First type is not attr!"), and the tables put attr at 4: so type 1 stays
# empty, anim (1 in AnimIds) gets another type id, and so does each type without a pin.
free = [i for i in range(2, 256) if i not in types]
tid = {t: b for b, t in types.items() if t != 'anim'}
tid.update({t: free.pop(0) for t in sorted({t for t, k in names} - set(tid))})
pins = {}
for f in sorted(glob.glob('src/main/java/app/resources/*.java')):
    for k, v in re.findall(r'static int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', re.sub(r'/\*.*?\*/', '', open(f).read(), flags=re.S)):
        v = int(v, 0); t = types.get(v >> 16 & 0xff)
        if v >> 24 == 0x7f and (t, k) in names:
            pins[t, names[t, k]] = 0x7f000000 | tid[t] << 16 | v & 0xffff
for t in {t for t, k in names} - {t for t, n in pins}:  # a type with no pin yet: its first entry fixes its type id
    pins[t, min(n for (u, k), n in names.items() if u == t)] = 0x7f000000 | tid[t] << 16
open(sys.argv[1], 'w').write('<resources>\n' + ''.join(
    f'  <public type="{t}" name="{n}" id="0x{v:08x}"/>\n' for (t, n), v in sorted(pins.items())) + '</resources>\n')
EOF
extra=$(IFS=:; echo "${PK[*]}"); rm -f $T/resources.ap_
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $T/fx/fx.apk \
  -S $T/res-public -S src/main/res "${S[@]}" --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v '^ResourceType W' || true
test -f $T/resources.ap_
# aapt v1 will not put anim at type id 1, where AnimIds has it, so the linked table and the R files are mended: anim
# takes type id 1 (left empty at link time) and every reference to an anim follows it.
python3 - $T/resources.ap_ $T/generated-sources/r <<'EOF'
import glob, re, struct, sys, zipfile
z = zipfile.ZipFile(sys.argv[1]); entries = [(i, z.read(i)) for i in z.infolist()]; z.close()
arsc = bytearray(dict((i.filename, b) for i, b in entries)['resources.arsc'])
pkg = 12 + struct.unpack_from('<I', arsc, 16)[0]                       # after the table header and global string pool
sp = pkg + struct.unpack_from('<I', arsc, pkg + 268)[0]                # type string pool
head, count, flags, start = struct.unpack_from('<H', arsc, sp + 2)[0], *struct.unpack_from('<I4xII', arsc, sp + 8)
offs = list(struct.unpack_from(f'<{count}I', arsc, sp + head))
name = lambda o: bytes(arsc[sp + start + o + 2:sp + start + o + 2 + arsc[sp + start + o + 1]]).decode() if flags & 0x100 else ''
old = 1 + [name(o) for o in offs].index('anim')
offs[0], offs[old - 1] = offs[old - 1], offs[0]; struct.pack_into(f'<{count}I', arsc, sp + head, *offs)
p = pkg + struct.unpack_from('<H', arsc, pkg + 2)[0]
while p < len(arsc):                                                   # typeSpec and type chunks carry the type id
    t, size = struct.unpack_from('<H2xI', arsc, p)
    if t in (0x201, 0x202) and arsc[p + 8] == old: arsc[p + 8] = 1
    p += size
fix = lambda b: re.sub(rb'(\x08\x00\x00[\x01\x07]..)' + bytes([old]) + rb'\x7f', lambda m: m.group(1) + b'\x01\x7f', b, flags=re.S)
entries = [(i, fix(bytes(arsc)) if i.filename == 'resources.arsc' else fix(b) if i.filename.endswith('.xml') else b) for i, b in entries]
with zipfile.ZipFile(sys.argv[1], 'w') as z:
    for i, b in entries: z.writestr(i, b)
for f in glob.glob(sys.argv[2] + '/**/R.java', recursive=True):
    r = open(f).read(); open(f, 'w').write(re.sub(f'0x7f{old:02x}([0-9a-f]{{4}})', r'0x7f01\1', r))
EOF
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=im.twogo.godroid
EOT
