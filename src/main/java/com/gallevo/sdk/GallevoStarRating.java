package com.gallevo.sdk;

/**
 * This enum defines a rating between 1 and 5.
 */
public enum GallevoStarRating {
  /** Best rating. */
  FIVE(5),
  FOUR(4),
  THREE(3),
  TWO(2),
  /** Worst rating. */
  ONE(1),
  /** Rating is not available. */
  NOT_AVAILABLE(-1);

  /**
   * Constants run best to worst, so ordinal() is the reverse of getValue(); NOT_AVAILABLE uses -1,
   * outside the 1 to 5 range.
   */
  private GallevoStarRating(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public final int value;
}
