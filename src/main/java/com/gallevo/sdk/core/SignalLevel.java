package com.gallevo.sdk.core;

public enum SignalLevel {
	NA(-1),
	ONE(1),
	TWO(2),
	THREE(3),
	FOUR(4),
	FIVE(5);

	public final int value;
	SignalLevel(int value) {
		this.value = value;
	}

	/**
	 * Throws IllegalArgumentException for a value no constant has, such as 0 or 6.
	 */
	public static SignalLevel fromValue(int value) {
		SignalLevel[] levels = SignalLevel.class.getEnumConstants();

		// First, assume that ordinal == value. Test and see if this is the case.
		if (value < levels.length && value >= 0) {
			SignalLevel testType = levels[value];
			if (testType.value == value) {
				return testType;
			}
		}

		// Otherwise look through all the values.
		for (SignalLevel type : levels) {
			if (type.value == value) return type;
		}

		throw new IllegalArgumentException("No enum " + SignalLevel.class + " with value " + value);
	}
}
