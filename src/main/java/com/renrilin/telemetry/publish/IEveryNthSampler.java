package com.renrilin.telemetry.publish;

/**
 * For each name, one call in every sampleEveryNth returns true.
 */
public interface IEveryNthSampler {

	/**
	 * @param name The name of a generator, such as the name of the event
	 * @param sampleEveryNth samples every nth event
	 * @return true if the event should be published
	 */
	boolean canSample(String name, int sampleEveryNth);
}
