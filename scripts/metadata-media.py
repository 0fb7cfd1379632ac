#!/usr/bin/env python3
"""Makes the timed metadata test media in src/test/resources/player-media/metadata from the HLS and
DASH clips beside it: HLS segments with an ID3 stream (a TXXX frame at 0.5 s, a PRIV frame at 2.5 s),
a video-only DASH stream with an emsg box at 2.5 s, and an HLS playlist with SCTE-35 cue tags."""
import os, re, shutil, struct

media = os.path.join(os.path.dirname(__file__), '..', 'src', 'test', 'resources', 'player-media')
out = os.path.join(media, 'metadata')
os.makedirs(out, exist_ok=True)
ID3_PID = 0x102


def crc32(data):  # MPEG-2 CRC of PSI sections
    crc = 0xFFFFFFFF
    for byte in data:
        crc ^= byte << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1) & 0xFFFFFFFF
    return crc


def syncsafe(n):
    return bytes([(n >> 21) & 0x7F, (n >> 14) & 0x7F, (n >> 7) & 0x7F, n & 0x7F])


def id3(frame_id, body):
    frame = frame_id + syncsafe(len(body)) + b'\0\0' + body
    return b'ID3\x04\0\0' + syncsafe(len(frame)) + frame


def pid(packet):
    return (packet[1] & 0x1F) << 8 | packet[2]


def pts_of(packet):
    payload = packet[4 + (packet[4] + 1 if packet[3] & 0x20 else 0):]
    if packet[1] & 0x40 and payload[:3] == b'\0\0\1' and payload[7] & 0x80:
        p = payload[9:14]
        return (p[0] & 0x0E) << 29 | p[1] << 22 | (p[2] & 0xFE) << 14 | p[3] << 7 | p[4] >> 1
    return None


def pes_packets(tag, pts):
    p = bytes([0x21 | (pts >> 29) & 0x0E, pts >> 22 & 0xFF, 0x01 | pts >> 14 & 0xFE, pts >> 7 & 0xFF, 0x01 | pts << 1 & 0xFE])
    pes = b'\0\0\1\xbd' + struct.pack('>H', 8 + len(tag)) + b'\x84\x80\x05' + p + tag
    packets = []
    for i in range(0, len(pes), 184):
        chunk = pes[i:i + 184]
        head = bytes([0x47, (0x40 if i == 0 else 0) | ID3_PID >> 8, ID3_PID & 0xFF])
        stuffing = 183 - len(chunk)
        if stuffing >= 0:  # adaptation field fills the last packet
            packets.append(head + bytes([0x30 | len(packets) % 16, stuffing]) + (b'\0' + b'\xff' * (stuffing - 1) if stuffing else b'') + chunk)
        else:
            packets.append(head + bytes([0x10 | len(packets) % 16]) + chunk)
    return packets


def with_id3_stream(packet):  # the PMT with an ID3 (stream type 0x15) stream added
    start = 5 + packet[4]
    length = (packet[start + 1] & 0x0F) << 8 | packet[start + 2]
    section = bytearray(packet[start:start + 3 + length - 4])
    section += bytes([0x15, 0xE0 | ID3_PID >> 8, ID3_PID & 0xFF, 0xF0, 0])
    section[1:3] = struct.pack('>H', 0xB000 | len(section) + 4 - 3)
    section += struct.pack('>I', crc32(section))
    return (packet[:start] + bytes(section)).ljust(188, b'\xff')


segments = [open(os.path.join(media, 'hls', 'seg%d.ts' % i), 'rb').read() for i in range(4)]
# the first timestamp of the stream is its time 0
base = next(filter(None, (pts_of(segments[0][i:i + 188]) for i in range(0, len(segments[0]), 188))))
tags = {0: id3(b'TXXX', b'\x03cue\0first at 0.5'), 2: id3(b'PRIV', b'com.example\0second at 2.5')}
for n, data in enumerate(segments):
    packets = [data[i:i + 188] for i in range(0, len(data), 188)]
    pat = next(p for p in packets if pid(p) == 0)
    pmt_pid = (pat[15] & 0x1F) << 8 | pat[16]  # the PAT's first program
    result = [with_id3_stream(p) if pid(p) == pmt_pid and p[1] & 0x40 else p for p in packets]
    if n in tags:  # after the segment's first timestamp
        at = next(i for i, p in enumerate(result) if pts_of(p) is not None) + 1
        result[at:at] = pes_packets(tags[n], base + int((n + 0.5) * 90000))
    open(os.path.join(out, 'seg%d.ts' % n), 'wb').write(b''.join(result))
shutil.copy(os.path.join(media, 'hls', 'clip.m3u8'), os.path.join(out, 'id3.m3u8'))

# DASH: the video representation with an emsg box (version 1, 2.5 s) before the third segment's moof
body = struct.pack('>IIQII', 0x01000000, 1000, 2500, 500, 1) + b'urn:example:emsg\0' + b'1\0' + b'emsg at 2.5'
emsg = struct.pack('>I', 8 + len(body)) + b'emsg' + body
for name in ['init-stream0.m4s'] + ['chunk-stream0-%05d.m4s' % i for i in range(1, 5)]:
    data = open(os.path.join(media, 'dash', name), 'rb').read()
    if name.endswith('00003.m4s'):
        at = data.index(b'moof') - 4
        data = data[:at] + emsg + data[at:]
    open(os.path.join(out, name), 'wb').write(data)
mpd = open(os.path.join(media, 'dash', 'clip.mpd')).read()
mpd = re.sub(r'\s*<AdaptationSet id="1".*?</AdaptationSet>', '', mpd, flags=re.S)
mpd = mpd.replace('<Representation id="0"', '<InbandEventStream schemeIdUri="urn:example:emsg" value="1"/>\n\t\t\t<Representation id="0"')
open(os.path.join(out, 'emsg.mpd'), 'w').write(mpd)

# HLS SCTE-35: cue tags before the first, third and fourth segments and after the last
scte = open(os.path.join(media, 'hls', 'clip.m3u8')).read().replace('\nseg', '\n../hls/seg')
scte = scte.replace('#EXTINF:1.000000,\n../hls/seg0', '#EXT-X-DATERANGE:ID="ad1",START-DATE="2026-01-01T00:00:00Z",SCTE35-OUT=0xFC002F\n#EXTINF:1.000000,\n../hls/seg0')
scte = scte.replace('#EXTINF:1.000000,\n../hls/seg2', '#EXT-X-CUE-OUT:DURATION=1\n#EXTINF:1.000000,\n../hls/seg2')
scte = scte.replace('#EXTINF:1.000000,\n../hls/seg3', '#EXT-X-CUE-IN\n#EXTINF:1.000000,\n../hls/seg3')
scte = scte.replace('#EXT-X-ENDLIST', '#EXT-X-SCTE35:CUE="/DAIAAAAAAAAAAAQAAZ/I0VniQAQAgBDVUVJQAA"\n#EXT-X-ENDLIST')
open(os.path.join(out, 'scte.m3u8'), 'w').write(scte)
