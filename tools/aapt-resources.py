#!/usr/bin/env python3
"""Builds the app's resource package with Debian's aapt, with exactly the ids of R.java.

R.java numbers its types from 1 (color = 0x7f01...), but aapt1 always keeps type 1 for attr
("First type is not attr!"). So aapt builds a copy of res/ whose public ids sit one type higher,
and this script then moves every type, and every reference to it, one type back down.
Usage: aapt-resources.py MANIFEST RES_DIR FRAMEWORK_APK OUT_AP_
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

REF = re.compile(rb"\x08\x00\x00[\x01\x07](..)([\x02-\xff])\x7f", re.S)


def shift_public(res_dir, work):
    shutil.rmtree(work, ignore_errors=True)
    shutil.copytree(res_dir, work)
    path = os.path.join(work, "values", "public.xml")
    text = open(path, encoding="utf-8").read()
    text = re.sub(r'id="0x7f([0-9a-f]{2})([0-9a-f]{4})"',
                  lambda m: 'id="0x7f%02x%s"' % (int(m.group(1), 16) + 1, m.group(2)), text)
    open(path, "w", encoding="utf-8").write(text)


def lower_refs(data):
    """Every Res_value reference 0x7fTTEEEE (TT >= 2) becomes 0x7f(TT-1)EEEE."""
    return REF.sub(lambda m: m.group(0)[:6] + bytes([m.group(2)[0] - 1]) + b"\x7f", data)


def drop_first_string(pool):
    _, header, _, count, styles, flags, start, _ = struct.unpack_from("<HHIIIIII", pool)
    offsets = struct.unpack_from("<%dI" % count, pool, header)
    data = pool[start:]
    data = data[offsets[1]:]
    data += b"\0" * (-len(data) % 4)
    new_start = header + 4 * (count - 1)
    out = struct.pack("<HHIIIIII", 1, header, new_start + len(data), count - 1, styles, flags, new_start, 0)
    out += struct.pack("<%dI" % (count - 1), *[o - offsets[1] for o in offsets[1:]])
    return out + data


def patch_arsc(arsc):
    table_header = struct.unpack_from("<HHI", arsc)[1]
    pos = table_header
    pos += struct.unpack_from("<HHI", arsc, pos)[2]          # the global value string pool
    pkg = pos
    pkg_header, pkg_size = struct.unpack_from("<HI", arsc, pkg + 2)
    type_strings, last_type, key_strings = struct.unpack_from("<III", arsc, pkg + 268)
    old_pool = arsc[pkg + type_strings:pkg + key_strings]
    new_pool = drop_first_string(old_pool)
    body = bytearray(arsc[pkg + key_strings:pkg + pkg_size])
    # typeSpec (0x0202) and type (0x0201) chunks carry their type id in the byte after the header;
    # the empty attr typeSpec goes.
    off = struct.unpack_from("<HHI", body, 0)[2]              # skip the key string pool
    while off < len(body):
        kind, _, size = struct.unpack_from("<HHI", body, off)
        if kind == 0x0202 and body[off + 8] == 1:
            del body[off:off + size]
            continue
        if kind in (0x0201, 0x0202):
            body[off + 8] -= 1
            body[off:off + size] = lower_refs(bytes(body[off:off + size]))
        off += size
    head = bytearray(arsc[pkg:pkg + type_strings])
    new_key = type_strings + len(new_pool)
    struct.pack_into("<III", head, 268, type_strings, last_type - 1, new_key)
    package = head + new_pool + body
    struct.pack_into("<I", package, 4, len(package))
    out = bytearray(arsc[:pkg]) + package + arsc[pkg + pkg_size:]
    struct.pack_into("<I", out, 4, len(out))
    return bytes(out)


def main(manifest, res_dir, framework, out):
    build = os.path.dirname(os.path.abspath(out))
    work = os.path.join(build, "res-aapt")
    shift_public(res_dir, work)
    raw = out + ".aapt"
    subprocess.run(["aapt", "package", "-f", "-M", manifest, "-S", work, "-I", framework, "-F", raw], check=True)
    with zipfile.ZipFile(raw) as src, zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as dst:
        for info in src.infolist():
            data = src.read(info)
            if info.filename == "resources.arsc":
                data = patch_arsc(data)
                dst.writestr(info.filename, data, zipfile.ZIP_STORED)
                continue
            if info.filename.endswith(".xml"):
                data = lower_refs(data)
            dst.writestr(info, data)
    os.remove(raw)


if __name__ == "__main__":
    main(*sys.argv[1:5])
