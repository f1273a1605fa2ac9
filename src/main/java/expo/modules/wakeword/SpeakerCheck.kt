/*
 * Scores how closely a 16 kHz mono PCM clip matches an enrolled voice. The constructor loads
 * speaker.onnx from the given directory and reads the reference embedding and threshold from the
 * JSON. score then trims silence, builds 80-band log-mel frames, runs the model on a [1, T, 80]
 * tensor and returns the cosine between the model's first output row and the reference. The
 * window, mel filterbank and FFT sit in the companion, are computed once and are shared by every
 * instance. close releases the session that score depends on.
 */
package expo.modules.wakeword

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Speaker check with a speaker-embedding ONNX model (speaker.onnx):
 *   - the reference embedding comes from the enrollment JSON ("embedding")
 *   - score() returns cosine(enroll, candidate); callers compare it with threshold
 *
 * Input signal: 16-bit PCM, 16 kHz mono. Output: cosine similarity in [-1, 1].
 */
class SpeakerCheck(dir: File, vp: JSONObject) {
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val sess: OrtSession
    /**
     * Its length comes from the JSON array; score indexes ref by the model output's indices, so
     * the embedding must not be longer than ref.
     */
    private val ref: FloatArray
    val threshold: Float

    init {
        val modelPath = File(dir, "speaker.onnx").absolutePath
        val opts = OrtSession.SessionOptions()
        opts.setIntraOpNumThreads(2)
        sess = env.createSession(modelPath, opts)

        val arr = vp.getJSONArray("embedding")
        ref = FloatArray(arr.length()) { arr.getDouble(it).toFloat() }
        // Defaults to 0.5 when the key is absent; score never applies it, so comparing against it
        // is left to the caller.
        threshold = vp.optDouble("threshold", 0.5).toFloat()
    }

    /** Cosine similarity (this embedding vs enroll). */
    fun score(pcm: ShortArray): Float {
        // Short → float (no /32768; raw sample range)
        val f = FloatArray(pcm.size) { pcm[it].toFloat() }
        // Silence is cut first so the per-band mean subtracted in fbank is taken mostly over
        // speech frames.
        val v = trim(f)
        val feat = fbank(v)
        // Frames follow (samples - 400) / 160 + 1, so 20 frames needs at least 3440 samples (215
        // ms) after trimming; one second gives 98.
        val T = feat.size / NMEL
        if (T < 20) return 0f  // skip if too short to embed reliably

        // Build input tensor [1, T, NMEL]
        val buf = FloatBuffer.wrap(feat)
        // Shape matches fbank's row-major layout, where band m of frame f sits at f * 80 + m.
        val inTensor = OnnxTensor.createTensor(env, buf, longArrayOf(1, T.toLong(), NMEL.toLong()))
        inTensor.use {
            val inputName = sess.inputNames.first()
            val out = sess.run(mapOf(inputName to it))
            out.use {
                @Suppress("UNCHECKED_CAST")
                val e = (out.get(0).value as Array<FloatArray>)[0]
                // cosine similarity against ref
                var dot = 0f; var nn = 0f; var rr = 0f
                for (i in e.indices) { dot += e[i] * ref[i]; nn += e[i] * e[i]; rr += ref[i] * ref[i] }
                // The 1e-9 keeps a zero-norm vector from dividing by zero, giving 0 instead of
                // NaN.
                return dot / (sqrt(nn) * sqrt(rr) + 1e-9f)
            }
        }
    }

    /**
     * Any exception from closing is discarded.
     */
    fun close() { try { sess.close() } catch (_: Exception) {} }

    // —— DSP helpers ——
    companion object {
        private const val SR = 16000
        private const val NMEL = 80
        private const val NFFT = 512
        /**
         * 400 samples is 25 ms and 160 is 10 ms at 16 kHz; 512 is the next power of two above 400.
         */
        private const val FLEN = 400
        private const val SHIFT = 160

        private val WIN = DoubleArray(FLEN) { i ->
            val a = 2 * Math.PI * i / (FLEN - 1)
            (0.5 - 0.5 * cos(a)).pow(0.85)
        }

        // Mel filterbank — precomputed once
        private val BANKS: Array<DoubleArray> = run {
            // 82 points equally spaced on the mel scale from 20 Hz to 8 kHz; filter m is a
            // triangle over points m, m+1 and m+2.
            val lo = 20.0; val hi = SR / 2.0
            fun mel(f: Double) = 1127.0 * ln(1 + f / 700.0)
            val step = (mel(hi) - mel(lo)) / (NMEL + 1)
            val m0 = mel(lo)
            val nbin = NFFT / 2
            val freqs = DoubleArray(nbin) { k -> mel(k.toDouble() * SR / NFFT) }
            Array(NMEL) { m ->
                val f0 = m0 + m * step
                val f1 = m0 + (m + 1) * step
                val f2 = m0 + (m + 2) * step
                DoubleArray(nbin) { k ->
                    val fm = freqs[k]
                    val a = (fm - f0) / (f1 - f0)
                    val b = (f2 - fm) / (f2 - f1)
                    // a rises and b falls across the triangle; the smaller one, clipped at zero,
                    // gives its weight for bin k.
                    max(0.0, min(a, b))
                }
            }
        }

        /** Trim leading/trailing silence; pad 100 ms each side. */
        fun trim(x: FloatArray): FloatArray {
            if (x.isEmpty()) return x
            val N = x.size
            // lta[i] holds the mean of |x| over the 400 samples centred near i; the last 200
            // entries stay zero, and early windows hold fewer samples but are still divided by
            // 400.
            val lta = FloatArray(N)
            var acc = 0.0
            for (i in 0 until N) {
                acc += abs(x[i])
                if (i >= FLEN) acc -= abs(x[i - FLEN])
                if (i >= FLEN / 2) lta[i - FLEN / 2] = (acc / FLEN).toFloat()
            }
            val peak = lta.maxOrNull() ?: 0f
            // For example, a peak of 5000 gives max(300, 400) = 400.
            val thr = max(300f, peak * 0.08f)
            var s = -1; var e = -1
            for (i in 0 until N) if (lta[i] > thr) { s = i; break }
            for (i in N - 1 downTo 0) if (lta[i] > thr) { e = i; break }
            // When nothing passes the threshold, the input is returned whole.
            if (s < 0) return x
            val pad = SR / 10
            // The pad is 1600 samples; e is used as an exclusive end, clamped to N.
            s = max(0, s - pad); e = min(N, e + pad)
            return x.copyOfRange(s, e)
        }

        /** Kaldi-style 80-dim fbank with per-utterance mean normalization. */
        fun fbank(x0: FloatArray): FloatArray {
            // Input shorter than one frame is zero-padded so it yields exactly one frame.
            val x = if (x0.size < FLEN) Arrays.copyOf(x0, FLEN) else x0
            val numFrames = (x.size - FLEN) / SHIFT + 1
            val feat = FloatArray(numFrames * NMEL)
            val nbin = NFFT / 2
            val re = DoubleArray(NFFT)
            val im = DoubleArray(NFFT)
            val frame = DoubleArray(FLEN)
            for (f in 0 until numFrames) {
                // — Load frame, remove DC offset, pre-emphasis
                var mean = 0.0
                for (n in 0 until FLEN) { frame[n] = x[f * SHIFT + n].toDouble(); mean += frame[n] }
                mean /= FLEN
                for (n in 0 until FLEN) frame[n] -= mean
                // Runs backwards so each sample subtracts its unmodified predecessor; sample 0 is
                // scaled by 0.03.
                for (n in FLEN - 1 downTo 1) frame[n] -= 0.97 * frame[n - 1]
                frame[0] -= 0.97 * frame[0]

                // Clearing both arrays keeps entries 400 to 511 zero for every frame, since the
                // FFT overwrites the whole buffer.
                for (k in re.indices) { re[k] = 0.0; im[k] = 0.0 }
                for (n in 0 until FLEN) re[n] = frame[n] * WIN[n]
                fft(re, im)

                for (m in 0 until NMEL) {
                    val bank = BANKS[m]
                    var sum = 0.0
                    for (k in 0 until nbin) {
                        if (bank[k] > 0) sum += bank[k] * (re[k] * re[k] + im[k] * im[k])
                    }
                    // The floor avoids ln(0) for bands with no energy.
                    feat[f * NMEL + m] = ln(max(sum, 1.1920929e-7)).toFloat()
                }
            }
            // Each band's mean across all frames is subtracted, so every band averages zero over
            // the clip.
            for (m in 0 until NMEL) {
                var mn = 0.0
                for (f in 0 until numFrames) mn += feat[f * NMEL + m]
                mn /= numFrames
                val mnf = mn.toFloat()
                for (f in 0 until numFrames) feat[f * NMEL + m] -= mnf
            }
            return feat
        }

        // 512-pt iterative radix-2 Cooley-Tukey FFT (in-place)
        private fun fft(re: DoubleArray, im: DoubleArray) {
            val N = re.size
            var j = 0
            // Bit-reversal reordering; N must be a power of two, and only 512 is passed.
            for (i in 1 until N) {
                var bit = N shr 1
                while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) {
                    val tr = re[i]; re[i] = re[j]; re[j] = tr
                    val ti = im[i]; im[i] = im[j]; im[j] = ti
                }
            }
            var len = 2
            while (len <= N) {
                // Each pass doubles the butterfly span; the twiddle advances by complex rotation
                // instead of calling cos and sin per element.
                val ang = -2 * Math.PI / len
                val wlr = cos(ang); val wli = sin(ang)
                val half = len / 2
                var k = 0
                while (k < N) {
                    var wr = 1.0; var wi = 0.0
                    for (m in 0 until half) {
                        val ur = re[k + m]; val ui = im[k + m]
                        val vr = re[k + m + half] * wr - im[k + m + half] * wi
                        val vi = re[k + m + half] * wi + im[k + m + half] * wr
                        re[k + m] = ur + vr; im[k + m] = ui + vi
                        re[k + m + half] = ur - vr; im[k + m + half] = ui - vi
                        val nwr = wr * wlr - wi * wli; wi = wr * wli + wi * wlr; wr = nwr
                    }
                    k += len
                }
                len = len shl 1
            }
        }
    }
}
