package com.gallevo.sdk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple implementation of a median filter that supports
 * both an instantaneous median calculation as well as a moving
 * median over a list of values
 *
 */
public class MedianFilter {

  /**
   * Denotes the number of future
   * points considered in the median calculation
   */
  public int windowSize;

  /**
   * Constructor for the Median Filter
   *
   * @param  windowSize denotes the number of future
   *                    points considered in the median calculation
   * @see    MedianFilter#movingMedian(java.util.List)
   *
   */
  public MedianFilter(int windowSize) {
    this.windowSize = windowSize;
  }

  /**
   *
   * @return  the median of the values in X passed in;
   * if the length of X is even it will return the mean
   * of the two elements surrounding the midpoint
   *
   */
  public static Double median(List<Double> X) {
    // Null or empty input returns null instead of a number.
    if (X == null || X.size() == 0) {
      return  null;
    }
    // The input is sorted as a copy, so the caller's list, which may be a subList view, stays
    // untouched.
    List<Double> xCopy = new ArrayList<>(X);
    Collections.sort(xCopy);

    if (xCopy.size() % 2 == 0) {
      return  (xCopy.get(xCopy.size() / 2) +
              xCopy.get(xCopy.size() / 2 - 1)) / 2;
    }
    return  xCopy.get(xCopy.size() / 2);
  }


  /**
   * @param  data 	a collection of data points which we would
   *               	like to find a moving median filter for
   * @return		a collection of data points which have
   *               	been filtered a moving median filter
   *               	using the parameters provided to the constructor
   */
  public List<Double> movingMedian(List<Double> data) {
    List<Double> movingMedian = new ArrayList<Double>();

    // A window of 0 yields an empty list, and input shorter than the window comes back as the same
    // list object, unfiltered.
    if (windowSize == 0) {
      return  movingMedian;
    } else if (data.size() < windowSize) {
      return data;
    }
    // The loop yields size - windowSize + 1 medians, one for each full window.
    for (int i = 0; i <= data.size() - windowSize; i++) {
      List<Double> window = data.subList(i, i + windowSize);
      Double med = median(window);
      movingMedian.add(med);
    }
    double frontHead = movingMedian.get(0);
    double rearHead = movingMedian.get(movingMedian.size() - 1);

    // Padding restores the length for odd windows: with size 10 and window 3, there are 8 medians,
    // plus 1 at each end, giving 10. With an even window the result is one element short.
    for (int i = 0; i < windowSize / 2; i++) {
      movingMedian.add(0, frontHead);
      // The index size()-1 places the value before the last element, and the last element is
      // already rearHead, so the tail reads the same.
      movingMedian.add(movingMedian.size() - 1, rearHead);
    }
    return  movingMedian;
  }

}
