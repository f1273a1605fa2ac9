package expo.modules.wakeword

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import java.io.File
import java.nio.FloatBuffer

import kotlin.math.exp

import org.json.JSONObject

/*
 * Streaming wake-word detector:
 *   raw audio -> melspectrogram (last 8 mel frames of each call are kept)
 *             -> embedding (uses the LAST 76 mel frames, sliding)
 *             -> head (needs `frames` consecutive embeddings) -> prob
 */
class Detector(dir: File, head: JSONObject) {
    /**
     * Both sessions below are created from this environment.
     */
    private val env = OrtEnvironment.getEnvironment()

    private val hidden = head.getInt("hidden")
    private val frames = head.getInt("frames")
    private val dim = head.getInt("embDim")
    /**
     * Read as w1[flat * hidden + j], so it must hold frames * dim * hidden values.
     */
    private val w1 = floats(head, "W1")
    private val b1 = floats(head, "b1")
    private val w2 = floats(head, "W2")
    private val b2 = head.getDouble("b2").toFloat()

    companion object {
        const val CHUNK = 1280        // samples per processed chunk
        const val CONTEXT = 480       // audio context samples carried into each mel call
        const val MEL_WIN = 76        // embedding model input width, mel frames
    }

    // One sliding window of raw audio: 480 samples of context followed by the
    // newest chunk, fed to the mel graph.
    private val raw = ShortArray(CONTEXT + CHUNK)
    // rolling mel frames (each 32 bins), and rolling embeddings
    private val melBuf = ArrayDeque<FloatArray>()
    private val embBuf = ArrayDeque<FloatArray>()

    private val mel: OrtSession
    private val emb: OrtSession
    private val melIn: String
    private val embIn: String

    init {
        val options = OrtSession.SessionOptions()
        // Each session runs on a single intra-op thread.
        options.setIntraOpNumThreads(1)
        mel = env.createSession(File(dir, "melspectrogram.onnx").absolutePath, options)
        emb = env.createSession(File(dir, "embedding_model.onnx").absolutePath, options)
        // Only the first declared input of each model is fed.
        melIn = mel.inputNames.first()
        embIn = emb.inputNames.first()
    }

    private fun floats(o: JSONObject, k: String): FloatArray {
        val a = o.getJSONArray(k)
        return FloatArray(a.length()) { a.getDouble(it).toFloat() }
    }

    private fun tensor(data: FloatArray, vararg shape: Long) =
        OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)

    /**
     * After a reset, probabilities come back only once both buffers refill.
     */
    fun reset() {
        melBuf.clear(); embBuf.clear(); raw.fill(0)
    }

    /** Push one CHUNK of 16-bit PCM (1280 samples). Returns wake prob or -1. */
    fun process(chunk: ShortArray): Float {
        // slide context (480) + new chunk (1280) into one float input
        System.arraycopy(raw, CHUNK, raw, 0, CONTEXT)
        // The chunk must hold at least CHUNK samples, or arraycopy throws.
        System.arraycopy(chunk, 0, raw, CONTEXT, CHUNK)
        val input = FloatArray(raw.size) { raw[it].toFloat() }

        tensor(input, 1, input.size.toLong()).use { t ->
            mel.run(mapOf(melIn to t)).use { out ->
                val ot = out.get(0) as OnnxTensor
                val fb = ot.floatBuffer
                val n = fb.remaining()
                // This local shadows the `frames` field; here it counts 32-bin mel frames.
                val frames = n / 32
                // take the LAST 8 mel frames, scaled as x/10 + 2
                val arr = FloatArray(n); fb.get(arr)
                // When fewer than 8 frames come back, all of them are kept.
                val start = maxOf(0, frames - 8)
                for (f in start until frames) {
                    melBuf.addLast(FloatArray(32) { i -> arr[f * 32 + i] / 10f + 2f })
                }
            }
        }
        while (melBuf.size > MEL_WIN) melBuf.removeFirst()
        // At 8 frames per call, the first embedding comes on call 10 (80 frames, trimmed to 76).
        if (melBuf.size < MEL_WIN) return -1f

        // flatten the last 76 frames -> embedding model
        val flat = FloatArray(MEL_WIN * 32)
        melBuf.forEachIndexed { i, f -> System.arraycopy(f, 0, flat, i * 32, 32) }
        // Shape [1, 76, 32, 1]; melBuf holds exactly MEL_WIN frames at this point.
        tensor(flat, 1, MEL_WIN.toLong(), 32, 1).use { t ->
            emb.run(mapOf(embIn to t)).use { out ->
                val arr = FloatArray(dim)
                (out.get(0) as OnnxTensor).floatBuffer.get(arr)
                embBuf.addLast(arr)
            }
        }
        while (embBuf.size > frames) embBuf.removeFirst()
        // The first probability comes `frames - 1` calls after the first embedding.
        if (embBuf.size < frames) return -1f

        return head()
    }

    // MLP head on the flattened embedding window: W1,RELU,W2,SIGMOID
    private fun head(): Float {
        val feat = FloatArray(frames * dim)
        // Embeddings are laid out oldest first, dim floats each.
        embBuf.forEachIndexed { i, e -> System.arraycopy(e, 0, feat, i * dim, dim) }
        var z = b2
        for (j in 0 until hidden) {
            var h = b1[j]
            for (flat in feat.indices) h += feat[flat] * w1[flat * hidden + j]
            // Non-positive hidden units are skipped, which is the same as ReLU.
            if (h > 0f) z += h * w2[j]
        }
        // Computed in double; a very negative z gives exp = infinity and a result of 0.
        return (1.0 / (1.0 + exp(-z.toDouble()))).toFloat()
    }

    /**
     * Errors while closing are ignored.
     */
    fun close() { try { mel.close(); emb.close() } catch (_: Exception) {} }
}
