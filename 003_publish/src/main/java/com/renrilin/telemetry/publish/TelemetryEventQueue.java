package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jctools.queues.MessagePassingQueue;
import org.jctools.queues.atomic.MpscAtomicArrayQueue;

public class TelemetryEventQueue implements ITelemetryEventQueue {

	private final MpscAtomicArrayQueue<TelemetryEvent> eventDataProviderQueue;
	private final IQueueResultHandler queueResultHandler;
	private final IWaitStrategyProvider waitStrategyProvider;

	public TelemetryEventQueue(ITimeService timeService, Config config) {
		this(new DropReportHandler(timeService, DropReportHandler.Config.DEFAULT), config);
	}

	public TelemetryEventQueue(IQueueResultHandler queueResultHandler, Config config) {
		this(queueResultHandler, config, (exitCondition) -> new QueueWaitStrategy(exitCondition));
	}
	

	TelemetryEventQueue(IQueueResultHandler queueResultHandler, Config config, IWaitStrategyProvider waitStrategyProvider) {
		this.eventDataProviderQueue = new MpscAtomicArrayQueue<>(config.getMaxCapacity());
		this.queueResultHandler = queueResultHandler;
		this.waitStrategyProvider = waitStrategyProvider;
	}

	@Override
	public boolean addEvent(TelemetryEvent eventDataProvider) {
		if (!eventDataProviderQueue.offer(eventDataProvider)) {
			if (queueResultHandler != null) {
				queueResultHandler.onEventDropped(eventDataProvider);
			}
			return false;
		}
		if (queueResultHandler != null) {
			queueResultHandler.onSuccess(eventDataProvider);
		}
		return true;
	}

	public int size() {
		return eventDataProviderQueue.size();
	}

	public boolean isEmpty() {
		return eventDataProviderQueue.isEmpty();
	}

	@Override
	public void streamEvents(Consumer<TelemetryEvent> streamConsumer, Supplier<Boolean> exitCondition) {
		MessagePassingQueue.WaitStrategy waitStrategy = waitStrategyProvider.create(exitCondition);
		eventDataProviderQueue.drain(
				event -> streamConsumer.accept(event),
				waitStrategy,
				() -> exitCondition.get());
	}

	public interface IWaitStrategyProvider {
		MessagePassingQueue.WaitStrategy create(Supplier<Boolean> exitCondition);
	}
}
