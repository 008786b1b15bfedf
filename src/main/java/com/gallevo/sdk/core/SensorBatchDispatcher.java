/*
 * Stages sensor samples in a ten-slot columnar buffer and hands them to a
 * CSensorsBufferedForwarder built around the given trip processor. Callers add samples to buffer.
 * flushBuffer then picks the smallest of three fixed-arity forwarder calls (3, 6 or 10 samples)
 * that covers the count, and clears the buffer.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.cdetectorlib.CSensorsBufferedForwarder;
import com.gallevo.sdk.cdetectorlib.CTripProcessor;

public final class SensorBatchDispatcher {

  /** A fixed-size staging buffer for sensor samples. */
  static final class SensorBuffer {

    public final int capacity;

    public int count;

    public final boolean[] flags;

    public final long[] timestamps;

    public final double[] values1;

    public final double[] values2;

    public final double[] values3;


    /**
     * Arrays are sized once; clear() then marks every timestamp -1 instead of the default 0.
     */
    public SensorBuffer(int capacity) {
      this.count = 0;
      this.capacity = capacity;
      this.flags = new boolean[capacity];
      this.timestamps = new long[capacity];
      this.values1 = new double[capacity];
      this.values2 = new double[capacity];
      this.values3 = new double[capacity];

      this.clear();
    }

    /**
     * There is no bounds check, so callers must flush when isFull() is true; an add at count ==
     * capacity throws ArrayIndexOutOfBoundsException.
     */
    public void add(boolean flag, long timestamp,
            double value1, double value2, double value3) {
      this.flags[this.count] = flag;
      this.timestamps[this.count] = timestamp;
      this.values1[this.count] = value1;
      this.values2[this.count] = value2;
      this.values3[this.count] = value3;
      this.count++;
    }

    /**
     * Only count and timestamps are reset. Flags and values keep the previous batch's contents, so
     * slots past count can be told apart only by timestamp -1.
     */
    public void clear() {
      this.count = 0;
      for (int i = 0; i < this.capacity; i++) {
        this.timestamps[i] = -1;
      }
    }

    /** Returns true if the buffer is full. */
    public boolean isFull() {
      return this.count == this.capacity;
    }
  }

  public final CSensorsBufferedForwarder forwarder;

  public final CTripProcessor tripProcessor;

  public final SensorBuffer buffer;


  public SensorBatchDispatcher(CTripProcessor tripProcessor) {
    // Capacity 10 matches the largest forwarder call below; any slot beyond 10 would never be
    // forwarded.
    this.buffer = new SensorBuffer(10);
    this.tripProcessor = tripProcessor;
    this.forwarder = new CSensorsBufferedForwarder(tripProcessor);
  }

  /**
   * Flushes the currently buffered sensor readings to the CSensorsBufferedForwarder.
   */
  public void flushBuffer() {
    // An empty buffer sends nothing and is not cleared.
    if (buffer.count == 0) {
      return;
    }

    // Example: count 2 uses the three-sample call, with slot 2 carrying timestamp -1. Count 4 uses
    // the six-sample call, with slots 4 and 5 unfilled.
    if (buffer.count <= 3) {
      forwarder.process100HzData(
              buffer.flags[0], buffer.timestamps[0], buffer.values1[0],
              buffer.values2[0],
              buffer.values3[0], buffer.flags[1], buffer.timestamps[1],
              buffer.values1[1], buffer.values2[1],
              buffer.values3[1], buffer.flags[2], buffer.timestamps[2],
              buffer.values1[2], buffer.values2[2],
              buffer.values3[2]);

    } else if (buffer.count <= 6) {
      forwarder.process100HzData(
              buffer.flags[0], buffer.timestamps[0], buffer.values1[0],
              buffer.values2[0],
              buffer.values3[0], buffer.flags[1], buffer.timestamps[1],
              buffer.values1[1], buffer.values2[1],
              buffer.values3[1], buffer.flags[2], buffer.timestamps[2],
              buffer.values1[2], buffer.values2[2],
              buffer.values3[2],
              buffer.flags[3], buffer.timestamps[3], buffer.values1[3],
              buffer.values2[3], buffer.values3[3],
              buffer.flags[4], buffer.timestamps[4], buffer.values1[4],
              buffer.values2[4], buffer.values3[4],
              buffer.flags[5], buffer.timestamps[5], buffer.values1[5],
              buffer.values2[5], buffer.values3[5]);

    } else {
      // Forward all 10 slots; unused ones keep the cleared timestamp of -1.
      forwarder.process100HzData(
              buffer.flags[0], buffer.timestamps[0], buffer.values1[0],
              buffer.values2[0],
              buffer.values3[0], buffer.flags[1], buffer.timestamps[1],
              buffer.values1[1], buffer.values2[1],
              buffer.values3[1], buffer.flags[2], buffer.timestamps[2],
              buffer.values1[2], buffer.values2[2],
              buffer.values3[2],
              buffer.flags[3], buffer.timestamps[3], buffer.values1[3],
              buffer.values2[3], buffer.values3[3],
              buffer.flags[4], buffer.timestamps[4], buffer.values1[4],
              buffer.values2[4], buffer.values3[4],
              buffer.flags[5], buffer.timestamps[5], buffer.values1[5],
              buffer.values2[5], buffer.values3[5],
              buffer.flags[6], buffer.timestamps[6], buffer.values1[6],
              buffer.values2[6], buffer.values3[6],
              buffer.flags[7], buffer.timestamps[7], buffer.values1[7],
              buffer.values2[7], buffer.values3[7],
              buffer.flags[8], buffer.timestamps[8], buffer.values1[8],
              buffer.values2[8], buffer.values3[8],
              buffer.flags[9], buffer.timestamps[9], buffer.values1[9],
              buffer.values2[9], buffer.values3[9]);
    }

    // Resets the buffer for the next batch after every non-empty flush, whichever call was made.
    buffer.clear();
  }
}
