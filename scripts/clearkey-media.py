#!/usr/bin/env python3
"""Makes the ClearKey-protected DASH clip of the player example (src/test/resources/player-media/clearkey):
scripts/clearkey-media.py CLIP.mp4 OUTDIR. ffmpeg segments the clip and writes the encrypted init segments
(cenc, key id KID), but its fragments carry no sample IVs; so the clear fragments are encrypted here with
AES-CTR ('cenc' scheme, 8-byte IVs in a senc box; H.264 NAL lengths and headers left clear)."""
import base64, os, struct, subprocess, sys, tempfile
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

KID, KEY = '0123456789abcdef0123456789abcdef', '00112233445566778899aabbccddeeff'
clip, out = sys.argv[1], sys.argv[2]
clear = tempfile.mkdtemp()
dash = ['ffmpeg', '-loglevel', 'error', '-y', '-i', clip, '-c', 'copy', '-f', 'dash', '-seg_duration', '1']
subprocess.run(dash + [clear + '/clip.mpd'], check=True)
os.makedirs(out, exist_ok=True)
subprocess.run(dash + ['-format_options', f'encryption_scheme=cenc-aes-ctr:encryption_key={KEY}:encryption_kid={KID}',
                       out + '/clip.mpd'], check=True)

def boxes(d, o, e):
    while o < e:
        size, kind = struct.unpack('>I4s', d[o:o + 8])
        yield o, size, kind
        o += size

def encrypt(data, iv):
    return Cipher(algorithms.AES(bytes.fromhex(KEY)), modes.CTR(iv + bytes(8))).encryptor().update(data)

iv = 0
for name in sorted(f for f in os.listdir(clear) if f.startswith('chunk')):
    video = name.startswith('chunk-stream0')
    d = bytearray(open(os.path.join(clear, name), 'rb').read())
    top = {k: (o, s) for o, s, k in boxes(d, 0, len(d))}
    moof, moof_size = top[b'moof']
    traf, traf_size = next((o, s) for o, s, k in boxes(d, moof + 8, moof + moof_size) if k == b'traf')
    trun = next(o for o, s, k in boxes(d, traf + 8, traf + traf_size) if k == b'trun')
    flags, count, offset = struct.unpack('>I I i', d[trun + 8:trun + 20])
    assert flags & 0x201 == 0x201, 'trun needs a data offset and sample sizes'
    fields, first = bin(flags & 0xf00).count('1'), trun + (24 if flags & 4 else 20)
    sizes = [struct.unpack('>I', d[p:p + 4])[0] for p in
             (first + i * 4 * fields + 4 * bin(flags & 0x100).count('1') for i in range(count))]
    senc = bytearray(struct.pack('>II', 2 if video else 0, count))
    pos = moof + offset
    for size in sizes:
        iv += 1
        sample, ivb = d[pos:pos + size], struct.pack('>Q', iv)
        ranges = []  # (clear, encrypted) byte counts
        if video:
            p = 0
            while p < size:
                nal = struct.unpack('>I', sample[p:p + 4])[0]
                ranges.append((5, nal - 1))
                p += 4 + nal
        else:
            ranges.append((0, size))
        stream = encrypt(b''.join(sample[c + sum(a + b for a, b in ranges[:i]):][:e] for i, (c, e) in enumerate(ranges)), ivb)
        p = q = 0
        for c, e in ranges:
            sample[p + c:p + c + e] = stream[q:q + e]
            p, q = p + c + e, q + e
        d[pos:pos + size] = sample
        senc += ivb + (struct.pack('>H', len(ranges)) + b''.join(struct.pack('>HI', c, e) for c, e in ranges) if video else b'')
        pos += size
    senc = struct.pack('>I4s', 8 + len(senc), b'senc') + senc
    grow = len(senc)
    struct.pack_into('>i', d, trun + 16, offset + grow)
    struct.pack_into('>I', d, traf, traf_size + grow)
    struct.pack_into('>I', d, moof, moof_size + grow)
    if b'sidx' in top:  # the one reference's size covers moof and mdat
        sidx = top[b'sidx'][0]
        ref = sidx + 24 + (16 if d[sidx + 8] else 8)
        struct.pack_into('>I', d, ref, struct.unpack('>I', d[ref:ref + 4])[0] + grow)
    d[traf + traf_size:traf + traf_size] = senc
    open(os.path.join(out, name), 'wb').write(d)

mpd = open(os.path.join(out, 'clip.mpd')).read()
kid = f'{KID[:8]}-{KID[8:12]}-{KID[12:16]}-{KID[16:20]}-{KID[20:]}'
protection = (f'<ContentProtection schemeIdUri="urn:mpeg:dash:mp4protection:2011" value="cenc" cenc:default_KID="{kid}"/>'
              f'<ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"><cenc:pssh>PLACE</cenc:pssh>'
              '</ContentProtection>')
# a version 1 pssh box for Widevine, listing the key id
pssh = struct.pack('>I4sI16sI16sI', 52, b'pssh', 1 << 24, bytes.fromhex('edef8ba979d64acea3c827dcd51d21ed'), 1, bytes.fromhex(KID), 0)
protection = protection.replace('PLACE', base64.b64encode(pssh).decode())
mpd = mpd.replace('xmlns="urn:mpeg:dash:schema:mpd:2011"', 'xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:cenc="urn:mpeg:cenc:2013"')
mpd = mpd.replace('lang="und">', 'lang="und">' + protection)
open(os.path.join(out, 'clip.mpd'), 'w').write(mpd)
