package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryEvent;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface ITelemetryEventQueue {
	/**
	 * Receives the outcome of each add attempt. DropReportHandler uses both callbacks to time its
	 * reports.
	 */
	public static interface IQueueResultHandler {
		/**
		 * Notification that an event was added to the queue.
		 */
		void onSuccess(TelemetryEvent telemetryEvent);

		/**
		 * Notification that an event was dropped, probably because the queue is full.
		 */
		void onEventDropped(TelemetryEvent telemetryEvent);
	}

	boolean addEvent(TelemetryEvent telemetryEvent);
	
	void streamEvents(Consumer<TelemetryEvent> streamConsumer, Supplier<Boolean> exitCondition);
	
	boolean isEmpty();
	
	public static class Config {
		public final static Config DEFAULT = new Config(10000);
		private final int maxCapacity;
		
		public Config(int maxCapacity) {
			this.maxCapacity = maxCapacity;
		}

		public int getMaxCapacity() {
			return maxCapacity;
		}

		/**
		 * Returns a new instance and leaves this one unchanged, so DEFAULT can be shared.
		 */
		public Config withMaxCapacity(int maxCapacity) {
			return new Config(maxCapacity);
		}
	}	
}
