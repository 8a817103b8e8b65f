/*
 * Collects bytes from feed, finds 188-byte packets that start with sync byte 0x47, and passes each
 * one to packet. packet reads the PAT and PMT to learn the video PID and keeps a running 90 kHz
 * PTS count across the 33-bit wrap. It then adds the packet to the open segment. When a cut rule
 * fires, the segment goes to emit with its duration and discontinuity flag, and the saved PAT and
 * PMT packets start the next segment. restart flushes the segment and clears parser state, so the
 * next emitted segment is marked discontinuous.
 */
package com.md.iptv

import java.io.ByteArrayOutputStream

/**
 * Transport-stream segmenter. Parses PAT/PMT + video PTS and cuts at
 * RAI-confirmed keyframes once the segment passes MIN_SECONDS (or is forced
 * at MAX_SECONDS / MAX_BYTES), so every segment carries PAT/PMT.
 */
class TsCutter(private val emit: (ByteArray, Double, Boolean) -> Unit) {

    /**
     * Holds bytes not yet used as whole packets. The data always starts at index 0 after process
     * runs.
     */
    private var acc = ByteArray(1 shl 17)
    private var accLen = 0
    private val seg = ByteArrayOutputStream()
    private var segStartNs = 0L
    private var segStartPts = 0L
    private var segHasPts = false
    private var started = false
    private var disc = false
    /**
     * Each holds a full 188-byte copy of the last parsed table packet, written again at the start
     * of each segment.
     */
    private var pat: ByteArray? = null
    private var pmt: ByteArray? = null
    private var pmtPid = -1
    private var videoPid = -1
    private var raiSeen = false
    /**
     * ptsAcc keeps counting up past the 2^33 wrap. lastRaw is the previous raw PTS, used to work
     * out each step.
     */
    private var ptsAcc = 0L
    private var lastRaw = 0L
    private var havePts = false

    fun feed(data: ByteArray, n: Int) {
        if (accLen + n > acc.size) acc = acc.copyOf(maxOf(acc.size * 2, accLen + n))
        System.arraycopy(data, 0, acc, accLen, n)
        accLen += n
        process(false)
    }

    /** New channel: flush open segment and reset parser state. */
    fun restart() {
        process(true)
        // Without a PTS the wall-clock time is used. The 0.1 floor keeps the emitted duration
        // positive.
        val seconds = if (segHasPts) (ptsAcc - segStartPts) / 90000.0 else wall()
        flush(maxOf(0.1, seconds))
        accLen = 0; started = false; disc = true
        pat = null; pmt = null; pmtPid = -1; videoPid = -1; raiSeen = false
        segHasPts = false; havePts = false
    }

    private fun wall(): Double = (System.nanoTime() - segStartNs) / 1e9

    private fun process(flushAll: Boolean) {
        // Two packets must normally remain so the next packet's sync byte can also be checked. A
        // final flush accepts a single last packet.
        val limit = if (flushAll) PKT else PKT * 2
        var pos = 0
        while (accLen - pos >= limit) {
            // A start that is not confirmed moves the scan forward one byte so it can find the
            // packet boundary again.
            if (acc[pos] != 0x47.toByte() || (accLen - pos >= 2 * PKT && acc[pos + PKT] != 0x47.toByte())) { pos++; continue }
            packet(acc, pos)
            pos += PKT
        }
        if (flushAll) pos = accLen
        System.arraycopy(acc, pos, acc, 0, accLen - pos)
        accLen -= pos
    }

    private fun packet(buf: ByteArray, start: Int) {
        val pid = ((buf[start + 1].toInt() and 0x1F) shl 8) or (buf[start + 2].toInt() and 0xFF)
        val pusi = (buf[start + 1].toInt() and 0x40) != 0
        val afc = (buf[start + 3].toInt() and 0xFF) shr 4
        var payloadPos = start + 4
        var rai = false
        if (afc and 2 != 0) {
            val afLen = buf[payloadPos].toInt() and 0xFF
            // Flag 0x40 is random_access_indicator. When afLen is 0 there is no flags byte.
            if (afLen > 0 && payloadPos + 1 < start + PKT && (buf[payloadPos + 1].toInt() and 0x40) != 0) rai = true
            payloadPos += 1 + afLen
        }
        val hasPayload = (afc and 1 != 0) && payloadPos < start + PKT
        if (pid == 0 && pusi && hasPayload) parsePat(buf, start, payloadPos)
        else if (pid == pmtPid && pusi && hasPayload) parsePmt(buf, start, payloadPos)
        if (!started) {
            // Packets before the first PAT packet are dropped, so every segment opens with a PAT.
            if (pid == 0 && pat != null) { started = true; segStartNs = System.nanoTime(); segHasPts = false } else return
        }
        var pts = -1L
        // Needs the PES start code 00 00 01 and the PTS flag in byte 7. The PTS begins at offset
        // 9.
        if (pid == videoPid && pusi && hasPayload && payloadPos + 14 <= start + PKT &&
            buf[payloadPos].toInt() == 0 && buf[payloadPos + 1].toInt() == 0 &&
            buf[payloadPos + 2].toInt() == 1 && (buf[payloadPos + 7].toInt() and 0x80) != 0) {
            val p = payloadPos + 9
            pts = ((buf[p].toLong() and 0x0E) shl 29) or
                  ((buf[p + 1].toLong() and 0xFF) shl 22) or
                  ((buf[p + 2].toLong() and 0xFE) shl 14) or
                  ((buf[p + 3].toLong() and 0xFF) shl 7) or
                  ((buf[p + 4].toLong() and 0xFE) shr 1)
            if (!havePts) { ptsAcc = pts; havePts = true }
            else { var dlt = (pts - lastRaw + MOD) % MOD; if (dlt >= MOD / 2) dlt -= MOD; ptsAcc += dlt }
            lastRaw = pts
        }
        if (seg.size() > 0) {
            val elapsed = wall()
            val cms = if (segHasPts && pts >= 0) (ptsAcc - segStartPts) / 90000.0 else -1.0
            // The PTS duration is used only when it falls between 0 and 60 s. Otherwise the wall
            // time is used.
            val pcms = cms in 0.0..60.0
            var cut = -1.0
            when {
                // After a RAI keyframe has been seen on the video PID, cuts happen only at such
                // keyframes. Before that, or with no video PID, any PAT packet after MIN_SECONDS
                // can cut.
                pid == videoPid && pusi && rai -> { raiSeen = true; val ds = if (pcms) cms else elapsed; if (ds >= MIN_SECONDS) cut = ds }
                videoPid < 0 || !raiSeen -> if (pid == 0 && pusi && elapsed >= MIN_SECONDS) cut = elapsed
            }
            // Forces a cut once the size or wall-time limit is reached.
            if (cut < 0 && (seg.size() >= MAX_BYTES || elapsed >= MAX_SECONDS)) {
                // PTS duration is trusted only up to 60 s at 90 kHz
                cut = if (segHasPts && havePts) ((ptsAcc - segStartPts).let { if (it in 0L..5_400_000L) it / 90000.0 else elapsed }) else elapsed
            }
            if (cut >= 0) {
                flush(cut)
                // A PAT packet that triggers the cut is written below, so for it the stored tables
                // are not added.
                if (pid != 0) { pat?.let { seg.write(it, 0, PKT) }; pmt?.let { seg.write(it, 0, PKT) } }
            }
        } else if (pid != 0) {
            pat?.let { seg.write(it, 0, PKT) }; pmt?.let { seg.write(it, 0, PKT) }
        }
        if (pts >= 0 && !segHasPts) { segHasPts = true; segStartPts = ptsAcc }
        seg.write(buf, start, PKT)
    }

    private fun flush(seconds: Double) {
        // A segment smaller than three packets is dropped, and disc stays set for the next one.
        if (seg.size() >= PKT * 3) {
            emit(seg.toByteArray(), seconds, disc); disc = false
        }
        seg.reset(); segStartNs = System.nanoTime(); segHasPts = false
    }

    private fun parsePat(buf: ByteArray, start: Int, payloadPos: Int) {
        val pointer = buf[payloadPos].toInt() and 0xFF
        val s = payloadPos + 1 + pointer
        if (s + 8 > start + PKT || (buf[s].toInt() and 0xFF) != 0) return
        val secLen = ((buf[s + 1].toInt() and 0x0F) shl 8) or (buf[s + 2].toInt() and 0xFF)
        // end leaves out the 4-byte CRC and stops at the end of this packet.
        var p = s + 8; val end = minOf(s + 3 + secLen - 4, start + PKT); var foundPid = -1
        while (p + 4 <= end) {
            val prog = ((buf[p].toInt() and 0xFF) shl 8) or (buf[p + 1].toInt() and 0xFF)
            val progPid = ((buf[p + 2].toInt() and 0x1F) shl 8) or (buf[p + 3].toInt() and 0xFF)
            // Program 0 is skipped, and the first non-zero program's PID is taken as the PMT PID.
            if (prog != 0) { foundPid = progPid; break } else p += 4
        }
        if (foundPid < 0) return
        // A new PMT PID clears the stored PMT and video PID until that PMT arrives.
        if (foundPid != pmtPid) { pmtPid = foundPid; pmt = null; videoPid = -1 }
        pat = buf.copyOfRange(start, start + PKT)
    }

    private fun parsePmt(buf: ByteArray, start: Int, payloadPos: Int) {
        val pointer = buf[payloadPos].toInt() and 0xFF
        val s = payloadPos + 1 + pointer
        if (s + 12 > start + PKT || (buf[s].toInt() and 0xFF) != 0x02) return
        val secLen = ((buf[s + 1].toInt() and 0x0F) shl 8) or (buf[s + 2].toInt() and 0xFF)
        val end = minOf(s + 3 + secLen - 4, start + PKT)
        val progInfoLen = ((buf[s + 10].toInt() and 0x0F) shl 8) or (buf[s + 11].toInt() and 0xFF)
        var p = s + 12 + progInfoLen; var video = -1
        while (p + 5 <= end) {
            val esType = buf[p].toInt() and 0xFF
            val esPid = ((buf[p + 1].toInt() and 0x1F) shl 8) or (buf[p + 2].toInt() and 0xFF)
            val infoLen = ((buf[p + 3].toInt() and 0x0F) shl 8) or (buf[p + 4].toInt() and 0xFF)
            // The first stream of type 1, 2, 0x1B (H.264) or 0x24 (HEVC) becomes the video stream.
            if (video < 0 && (esType == 1 || esType == 2 || esType == 0x1B || esType == 0x24)) video = esPid
            p += 5 + infoLen
        }
        // A changed video PID clears raiSeen, so cutting goes back to the PAT rule until a
        // keyframe appears.
        if (video >= 0 && video != videoPid) { videoPid = video; raiSeen = false }
        pmt = buf.copyOfRange(start, start + PKT)
    }

    private companion object {
        const val PKT = 188
        const val MOD = 1L shl 33
        const val MAX_BYTES = 12 * 1024 * 1024
        const val MAX_SECONDS = 15.0
        const val MIN_SECONDS = 4.0
    }
}
