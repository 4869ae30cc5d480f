/*
 * Keeps a count per name in a plain HashMap with no locking and returns true once every
 * sampleEveryNth calls for that name.
 */
package com.renrilin.telemetry.publish;

import java.util.HashMap;
import java.util.Map;

public class SingleThreadedNthSampler implements IEveryNthSampler {

	private final Map<String, Integer> sampleCountMap = new HashMap<>();

	@Override
	public boolean canSample(final String name, int sampleEveryNth) {
		Integer value = sampleCountMap.get(name);
		final int newValue;
		if(value == null) {
			newValue = 1;
		} else {
			newValue = value + 1;
		}

		// With sampleEveryNth 3 the calls return false, false, then true; a value of 1 or less
		// returns true on every call.
		if(newValue >= sampleEveryNth) {
			sampleCountMap.put(name, 0);
			return true;
		} else {
			sampleCountMap.put(name, newValue);
			return false;
		}
	}
}
