#!/usr/bin/env python3
"""Makes the model bundle that the backend stand-in serves. No trained weights can be had here,
so the ONNX models are tiny graphs whose outputs follow their inputs:
  melspectrogram.onnx  [1, 1760] samples -> [8, 32] log mean magnitudes of the newest 1280
  embedding_model.onnx [1, 76, 32, 1] mel frames -> [1, 4] means over frames and bin groups
  speaker.onnx         [1, T, 80] fbank -> [1, 8] maxima over frames per band group, centred
head.json weights make speech at a normal level wake and silence not; voiceprint.json enrols
the voice of sample.wav (a word from espeak-ng, then silence). Needs Debian's python3-onnx,
espeak-ng and sox; the files are committed as built.
Run from this folder: python3 make_bundle.py
"""
import json
import subprocess
import wave

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save
from onnx.checker import check_model


def model(name, in_shape, out_shape, nodes, consts):
    inits = [numpy_helper.from_array(np.array(v, dtype=np.float32 if v == 1.0 else np.int64), k)
             for k, v in consts.items()]
    graph = helper.make_graph(nodes, name, [helper.make_tensor_value_info("x", TensorProto.FLOAT, in_shape)],
                              [helper.make_tensor_value_info("y", TensorProto.FLOAT, out_shape)], inits)
    check_model(m := helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)]), full_check=True)
    save(m, name + ".onnx")


N = helper.make_node
model("melspectrogram", [1, 1760], [8, 32], [
    N("Slice", ["x", "start", "end", "axis"], ["s"]), N("Abs", ["s"], ["a"]),
    N("Reshape", ["a", "groups"], ["g"]), N("ReduceMean", ["g"], ["m"], axes=[2], keepdims=0),
    N("Add", ["m", "one"], ["p"]), N("Log", ["p"], ["y"])],
    {"start": [480], "end": [1760], "axis": [1], "groups": [8, 32, 5], "one": 1.0})
model("embedding_model", [1, 76, 32, 1], [1, 4], [
    N("ReduceMean", ["x"], ["m"], axes=[1, 3], keepdims=0), N("Reshape", ["m", "groups"], ["g"]),
    N("ReduceMean", ["g"], ["y"], axes=[2], keepdims=0)], {"groups": [1, 4, 8]})
model("speaker", [1, "T", 80], [1, 8], [
    N("ReduceMax", ["x"], ["m"], axes=[1], keepdims=0), N("Reshape", ["m", "groups"], ["g"]),
    N("ReduceMean", ["g"], ["e"], axes=[2], keepdims=0), N("ReduceMean", ["e"], ["c"], axes=[1]),
    N("Sub", ["e", "c"], ["y"])], {"groups": [1, 8, 10]})

# head: one hidden unit over 2 embeddings of 4; it turns on when their sum passes 18
# (silence sums to 16, speech to about 21).
json.dump({"hidden": 1, "frames": 2, "embDim": 4, "W1": [1.0] * 8, "b1": [-18.0], "W2": [3.0],
           "b2": -3.0, "threshold": 0.5}, open("head.json", "w"))

subprocess.run(["espeak-ng", "-v", "ar", "-w", "word.wav", "محاسب"], check=True)
subprocess.run(["sox", "word.wav", "-r", "16000", "-c", "1", "-b", "16", "sample.wav",
                "pad", "0.1", "1", "trim", "0", "2"], check=True)
subprocess.run(["rm", "word.wav"], check=True)

# The voice-print: speaker.onnx's output for sample.wav, through the same trim and fbank as
# SpeakerCheck.kt.
SR, NMEL, NFFT, FLEN, SHIFT = 16000, 80, 512, 400, 160
x = np.frombuffer(wave.open("sample.wav").readframes(32000), dtype="<i2").astype(float)
lta = np.convolve(np.abs(x), np.ones(FLEN) / FLEN, "same")
loud = np.nonzero(lta > max(300, lta.max() * 0.08))[0]
x = x[max(0, loud[0] - SR // 10):loud[-1] + SR // 10]
mel = lambda f: 1127 * np.log(1 + f / 700)
step = (mel(SR / 2) - mel(20)) / (NMEL + 1)
bins = mel(np.arange(NFFT // 2) * SR / NFFT)
banks = np.array([np.clip(np.minimum((bins - mel(20)) / step - m, m + 2 - (bins - mel(20)) / step), 0, None)
                  for m in range(NMEL)])
window = (0.5 - 0.5 * np.cos(2 * np.pi * np.arange(FLEN) / (FLEN - 1))) ** 0.85
feats = []
for f in range((len(x) - FLEN) // SHIFT + 1):
    frame = x[f * SHIFT:f * SHIFT + FLEN] - x[f * SHIFT:f * SHIFT + FLEN].mean()
    frame[1:] -= 0.97 * frame[:-1].copy()
    frame[0] *= 0.03
    power = np.abs(np.fft.rfft(frame * window, NFFT)[:NFFT // 2]) ** 2
    feats.append(np.log(np.maximum(banks @ power, 1.1920929e-7)))
feats = np.array(feats) - np.mean(feats, axis=0)
e = feats.max(axis=0).reshape(8, 10).mean(axis=1)
json.dump({"embedding": [round(v, 4) for v in (e - e.mean()).tolist()], "threshold": 0.7},
          open("voiceprint.json", "w"))
