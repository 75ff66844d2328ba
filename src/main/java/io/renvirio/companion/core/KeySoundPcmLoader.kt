/*
 * Decodes in-memory RIFF WAV bytes into mono 16-bit samples, resamples them by linear
 * interpolation to a target rate scaled by a pitch factor, and mixes several such sample arrays
 * into an interleaved stereo buffer. The expected sequence is to decode once, resample, wrap the
 * result in a PolyphonicVoice with a gain, and then call mixPolyphonicSlice repeatedly. Each
 * mixing call advances the voices' cursors and removes finished voices from the caller's list, so
 * that list carries state from one call to the next.
 */
package io.renvirio.companion.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 从 res/raw 读入的抠图按键包 PCM 预解码与重采样，与具体播放句柄解耦便于单测校验。
 */
object KeySoundPcmLoader {

    data class DecodedWav(val sampleRate: Int, val monoPcm: ShortArray)

    /** 从内存 WAV（RIFF）字节解码，仅支持 PCM16；多声道时只取第一声道 */
    fun decodeWavMono16(rawBytes: ByteArray): DecodedWav {
        /**
         * Input shorter than the minimal 44-byte header yields an empty array at the 48000
         * fallback rate.
         */
        if (rawBytes.size < 44) return DecodedWav(48000, ShortArray(0))
        val bb = ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * The chunk walk starts after the 12-byte RIFF, size and WAVE header. Each chunk has an
         * 8-byte id and a little-endian size, and an odd size skips one pad byte.
         */
        var off = 12
        var sampleRate = 48000
        var channels = 1
        var bitsPerSample: Short = 16
        var dataOff = -1
        var dataLen = 0
        while (off + 8 <= rawBytes.size) {
            val c0 = rawBytes[off].toInt().toChar()
            val c1 = rawBytes[off + 1].toInt().toChar()
            val c2 = rawBytes[off + 2].toInt().toChar()
            val c3 = rawBytes[off + 3].toInt().toChar()
            val sz = bb.getInt(off + 4).coerceAtLeast(0)
            if (c0 == 'f' && c1 == 'm' && c2 == 't' && c3 == ' ' && off + 24 <= rawBytes.size) {
                channels = bb.getShort(off + 10).toInt().coerceAtLeast(1)
                // Rates outside 8000..192000 fall back to 48000.
                sampleRate = bb.getInt(off + 12).takeIf { it in 8000..192000 } ?: 48000
                bitsPerSample = bb.getShort(off + 22)
            } else if (c0 == 'd' && c1 == 'a' && c2 == 't' && c3 == 'a') {
                dataOff = off + 8
                // A declared data size larger than the bytes present is clamped, so a truncated
                // file still decodes the frames it contains.
                dataLen = minOf(sz, rawBytes.size - dataOff)
                break
            }
            off += 8 + sz + (sz and 1)
        }
        if (dataOff < 0 || dataLen <= 1 || bitsPerSample.toInt() != 16) {
            return DecodedWav(sampleRate, ShortArray(0))
        }
        val bytesPerFrame = channels * 2
        /**
         * Integer division drops a trailing partial frame. For example, stereo data with dataLen
         * 402 uses 4-byte frames and gives 100 frames.
         */
        val frames = dataLen / bytesPerFrame
        val mono = ShortArray(frames)
        var i = 0
        while (i < frames) {
            val base = dataOff + i * bytesPerFrame
            // Only the first short of each frame is read, which keeps the first channel.
            mono[i] = bb.getShort(base)
            i++
        }
        return DecodedWav(sampleRate, mono)
    }

    /**
     * 线性插值重采样并乘以 pitchRate：输入指针步进 = srcRate/dstRate × pitchRate。
     */
    fun resampleToDeviceRate(src: ShortArray, srcRate: Int, dstRate: Int, pitchRate: Float = 1f): ShortArray {
        if (src.isEmpty()) return src
        val step = (srcRate.toDouble() / dstRate.toDouble()) * pitchRate
        if (abs(step - 1.0) < 1e-4) return src.copyOf()
        // For example, going from 44100 to 48000 with pitch 1 gives step 0.91875, so 1000 input
        // samples become round(1088.4) = 1088 outputs. At least one output sample is always
        // produced.
        val outLen = maxOf(1, (src.size / step).roundToInt())
        val outArr = ShortArray(outLen)
        var i = 0
        val last = src.size - 1
        while (i < outLen) {
            val pos = i * step
            val idx = pos.toInt().coerceIn(0, last)
            val frac = (pos - idx).toFloat()
            val a = src[idx].toFloat()
            // The right-hand neighbour is clamped to the last index, so interpolation never reads
            // past the end.
            val b = src[(idx + 1).coerceAtMost(last)]
            val v = a + (b - a) * frac
            outArr[i] = v.roundToInt().coerceIn(-32767, 32767).toShort()
            i++
        }
        // The final output sample is forced to zero.
        outArr[outArr.lastIndex] = 0
        return outArr
    }

    class PolyphonicVoice(
        val pcm: ShortArray,
        /** 线性增益定点，4096 为 1.0 */
        val gainFixed: Int,
        var cursor: Int = 0
    )

    /** 软削峰，避免多声道求和后溢出 */
    fun softClipSample(sum: Int): Short {
        if (sum in -26000..26000) return sum.toShort()
        val s = if (sum >= 0) 1 else -1
        val a = abs(sum)
        /**
         * Above 26000 the excess is compressed toward 32767. For example, a sum of 32767 maps to
         * 26000 + 6767*6767/13534 = 29383.
         */
        val t = 26000 + ((a - 26000) * 6767 / (a - 19233))
        return (s * t.coerceAtMost(32767)).toShort()
    }

    /**
     * 混合一段多声部样本，写入交错立体声缓冲；已播完的声部从列表中移除。
     */
    internal fun mixPolyphonicSlice(activeVoices: MutableList<PolyphonicVoice>, sliceFrames: Int, outStereo: ShortArray) {
        var f = 0
        while (f < sliceFrames) {
            var acc = 0
            // Walking the indices backwards lets removeAt drop a finished voice without shifting
            // voices not yet visited in this frame.
            for (i in activeVoices.indices.reversed()) {
                val v = activeVoices[i]
                if (v.cursor < v.pcm.size) {
                    val s = v.pcm[v.cursor]
                    // Gain is fixed point with 4096 as unity. For example, sample 1000 at gain
                    // 2048 adds 500.
                    acc += (s * v.gainFixed) shr 12
                    v.cursor++
                } else {
                    // A voice is removed on the first frame after its last sample and contributes
                    // nothing to that frame.
                    activeVoices.removeAt(i)
                }
            }
            val clipped = softClipSample(acc)
            // outStereo must hold at least 2 * sliceFrames shorts. The same clipped value is
            // written to the left and right slots.
            val o = f shl 1
            outStereo[o] = clipped
            outStereo[o + 1] = clipped
            f++
        }
    }
}
