/*
 * Holds per-axis state for filtering three-axis samples with a fixed kernel: one sliding window
 * per axis, each as long as the kernel, and the timestamp of the last sample, where -1 means none
 * has been seen yet.
 */
package com.gallevo.sdk.core;

public class SmoothingFilter {
  // Filter kernel weights, one per buffered sample.
  public static final float KERNEL_WEIGHTS[] = {
    -0.005104f, -0.00649240f, -0.0089983f, -0.0104089f,
    -0.009615f, -0.0055349f,  0.0026414f,  0.0152066f,
    0.0317737f, 0.0512001f,   0.0717052f,  0.0910687f,
    0.1069919f, 0.1174646f,   0.1211156f,  0.1174646f,
    0.1069919f, 0.0910687f,   0.0717052f,  0.0512001f,
    0.0317737f, 0.0152066f,   0.0026414f,  -0.0055349f,
    -0.009615f, -0.0104089f,  -0.0089983f, -0.0064924f,
    -0.005104f
  };

  /**
   * Each window holds KERNEL_WEIGHTS.length values, 29, one per weight; the weights are symmetric
   * around the middle one.
   */
  public SlidingWindow<Float> xSamples;
  public SlidingWindow<Float> ySamples;
  public SlidingWindow<Float> zSamples;
  public long lastTimestamp;

  public SmoothingFilter() {
    lastTimestamp = -1L;
    initBuffers();
  }

  /**
   * Starts over: empty buffers and no sample seen yet.
   */
  public void reset() {
    initBuffers();
    lastTimestamp = -1L;
  }

  /**
   * Builds new empty windows instead of clearing, so any earlier reference to the old windows
   * still sees its old samples.
   */
  public final void initBuffers() {
    xSamples = new SlidingWindow<>(KERNEL_WEIGHTS.length, Float.class);
    ySamples = new SlidingWindow<>(KERNEL_WEIGHTS.length, Float.class);
    zSamples = new SlidingWindow<>(KERNEL_WEIGHTS.length, Float.class);
  }
}
