#!/usr/bin/env python3
"""Packages the manifest, res/ and assets/ into the resources apk that Robolectric reads.

Debian's aapt (v1) gives type id 1 to attr, while R.java's fixed numbers, which
res/values/public.xml repeats, put drawable at type 1 (the app has no attrs). So the ids
are built with every type one higher, and the apk is then renumbered back: the type ids in
resources.arsc, its type-name pool (without the unused attr) and every reference to an
app resource in the compiled XML.
Usage: package-res.py MAIN_DIR OUT_APK
"""
import os, re, shutil, struct, subprocess, sys, tempfile, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def shift_public(text):
    return re.sub(r'id="0x7f([0-9a-f]{2})',
                  lambda m: 'id="0x7f%02x' % (int(m.group(1), 16) + 1), text)


def fix_refs(data):
    # A Res_value that references an app resource: size 8, res0 0, type 1 (reference), 0x7fTTEEEE.
    out = bytearray(data)
    i = out.find(b"\x08\x00\x00\x01")
    while i >= 0:
        if i + 8 <= len(out) and out[i + 7] == 0x7f:
            out[i + 6] -= 1
        i = out.find(b"\x08\x00\x00\x01", i + 1)
    return bytes(out)


def fix_table(data):
    data = bytearray(fix_refs(data))
    header_size, = struct.unpack_from("<H", data, 2)
    pos = header_size
    pool_size, = struct.unpack_from("<I", data, pos + 4)
    pkg = pos + pool_size
    assert struct.unpack_from("<H", data, pkg)[0] == 0x0200
    type_strings, last_type, key_strings = struct.unpack_from("<III", data, pkg + 268)
    ts = pkg + type_strings
    count, = struct.unpack_from("<I", data, ts + 8)
    strings_start, = struct.unpack_from("<I", data, ts + 20)
    # The first type name must be attr, which has no entries.
    # Drop its offset: every later string keeps its bytes, the pool shrinks by 4.
    del data[ts + 28:ts + 32]
    struct.pack_into("<I", data, ts + 4, struct.unpack_from("<I", data, ts + 4)[0] - 4)
    struct.pack_into("<I", data, ts + 8, count - 1)
    struct.pack_into("<I", data, ts + 20, strings_start - 4)
    struct.pack_into("<I", data, pkg + 268, type_strings)
    struct.pack_into("<I", data, pkg + 272, last_type - 1 if last_type else 0)
    struct.pack_into("<I", data, pkg + 276, key_strings - 4)
    # The type chunks after the key pool: id byte at offset 8; attr's empty spec goes.
    ks = pkg + key_strings - 4
    pos = ks + struct.unpack_from("<I", data, ks + 4)[0]
    while pos < len(data):
        kind, _, size = struct.unpack_from("<HHI", data, pos)
        if kind == 0x0202 and data[pos + 8] == 1:
            assert struct.unpack_from("<I", data, pos + 12)[0] == 0, "attr resources are not expected"
            del data[pos:pos + size]
            continue
        if kind in (0x0201, 0x0202):
            data[pos + 8] -= 1
        pos += size
    struct.pack_into("<I", data, pkg + 4, len(data) - pkg)
    struct.pack_into("<I", data, 4, len(data))
    return bytes(data)


def main(main_dir, out_apk):
    work = tempfile.mkdtemp()
    try:
        res = os.path.join(work, "res")
        shutil.copytree(os.path.join(main_dir, "res"), res)
        public = os.path.join(res, "values", "public.xml")
        with open(public) as f:
            text = f.read()
        with open(public, "w") as f:
            f.write(shift_public(text))
        raw = os.path.join(work, "raw.apk")
        subprocess.run(["aapt", "package", "-f", "-M", os.path.join(main_dir, "AndroidManifest.xml"),
                        "-S", res, "-A", os.path.join(main_dir, "assets"), "-I", FRAMEWORK,
                        "-F", raw], check=True)
        os.makedirs(os.path.dirname(os.path.abspath(out_apk)), exist_ok=True)
        with zipfile.ZipFile(raw) as src, zipfile.ZipFile(out_apk, "w") as dst:
            for info in src.infolist():
                data = src.read(info)
                if info.filename == "resources.arsc":
                    data = fix_table(data)
                elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                    data = fix_refs(data)
                dst.writestr(info, data)
    finally:
        shutil.rmtree(work)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
