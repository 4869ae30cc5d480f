package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITelemetryPublisher;
import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import com.renrilin.telemetry.publish.config.EventConfigProvider;
import com.renrilin.telemetry.publish.config.IEventConfigProvider;
import com.renrilin.telemetry.publish.scheduler.EventPublishScheduler;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TelemetryEventPublisher implements Runnable, ITelemetryPublisher, IConfigurableTelemetryPublisher, ILifecycleTelemetryPublisher {

    private static final Logger logger = LogManager.getLogger(TelemetryEventPublisher.class);
    private volatile Thread thread;
    private volatile boolean running;
    private volatile boolean publishEnabled = true;
    private final RunCheck runCheck;
    private final ITimeService timeService;
    private final ITelemetryEventQueue eventQueue;
    private final ReentrantLock startStopLock = new ReentrantLock();

    private final ITelemetryEventWriter telemetryEventWriter;
    private final IEventConfigProvider configProvider;
	private final IEveryNthSampler everyNthSampler;
    private final EventPublishScheduler gaugeScheduler;

	private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new UncaughtExceptionHandler();
	private SettableFuture<Boolean> startFuture;
	private SettableFuture<Boolean> stopFuture;


    private TelemetryEventPublisher(ITimeService timeService,
							 ITelemetryEventQueue eventQueue,
							 ITelemetryEventWriter telemetryEventWriter,
							 IEventConfigProvider eventConfigProvider,
							 IEveryNthSampler everyNthSampler,
							 EventPublishScheduler gaugeScheduler) {
        this.eventQueue = eventQueue;
        this.telemetryEventWriter = telemetryEventWriter;
        this.runCheck = () -> running;
        this.configProvider = eventConfigProvider;
        this.timeService = timeService;
        this.everyNthSampler = everyNthSampler;
        this.gaugeScheduler = gaugeScheduler;
    }

    TelemetryEventPublisher(ITimeService timeService,
                            ITelemetryEventQueue eventQueue,
							ITelemetryEventWriter telemetryEventWriter,
							IEventConfigProvider configProvider,
							RunCheck runCheck,
							IEveryNthSampler everyNthSampler,
							EventPublishScheduler gaugeScheduler) {
        this.timeService = timeService;
        this.eventQueue = eventQueue;
    	this.telemetryEventWriter = telemetryEventWriter;
    	this.runCheck = runCheck;
        this.configProvider = configProvider;
		this.everyNthSampler = everyNthSampler;
        this.gaugeScheduler = gaugeScheduler;
    }

    @Override
    public Future<Boolean> start() {
		SettableFuture<Boolean> startFuture = SettableFuture.create();

		startStopLock.lock();
		try {
			if (thread == null) {
				this.startFuture = startFuture;
				thread = new Thread(this, "TelemetryEventPublisher");
				thread.setDaemon(true);
				thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
				thread.start();
			} else {
				startFuture.set(false);
			}
			telemetryEventWriter.start();
		} finally {
			startStopLock.unlock();
		}
		return startFuture;
    }

    @Override
    public Future<Boolean> stop() {
        return _stop(true);
    }

    private Future<Boolean> _stop(boolean stopWriter) {
       SettableFuture<Boolean> stopFuture = SettableFuture.create();
		startStopLock.lock();
		try {
			Thread myThread = thread;
			if (myThread != null) {
				this.stopFuture = stopFuture;
				running = false;
				myThread.interrupt();
			} else {
				stopFuture.set(false);
			}
			if (stopWriter) {
				telemetryEventWriter.stop();
			}
		} finally {
			startStopLock.unlock();
		}
        return stopFuture;
    }

    @Override
    public boolean isProcessing() {
        return running;
    }

    public boolean stopGraceful(long timeToWait, TimeUnit timeUnit) {
        Objects.requireNonNull(timeUnit);
        boolean result = waitForQueueToBeEmpty(timeUnit.toMillis(timeToWait));

        Future<Boolean> stop = _stop(false);
        try {
            stop.get(timeToWait, timeUnit);
        } catch (InterruptedException | TimeoutException e) {
            result = false;
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        result &= telemetryEventWriter.stopGraceful(timeToWait, timeToWait, timeUnit);
        return result;
    }

    private boolean waitForQueueToBeEmpty(long timeToWaitMs) {
        long startTime = timeService.currentTimeMillis();
        while (timeService.currentTimeMillis() - startTime < timeToWaitMs) {
            if (eventQueue.isEmpty()) {
                return true;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isGlobalPublishingEnabled() {
        return publishEnabled;
    }

    @Override
    public void globallyDisablePublishing() {
        publishEnabled = false;
    }

    @Override
    public void globallyEnablePublishing() {
        publishEnabled = true;
    }

    @Override
    public void run() {
        running = true;
        logger.info("Telemetry Publishing Service Has Started");
		if (startFuture != null) {
			startFuture.set(true);
		}
        eventQueue.streamEvents(
                event -> writeOutTelemetryEvent(event),
                () -> runCheck.isRunning());
        onStopped();
    }

    private void onStopped() {
		logger.info("Telemetry Publishing Service Has Stopped");
		running = false;
		thread = null;
		if (stopFuture != null) {
			stopFuture.set(true);
		}
	}

	private void writeOutTelemetryEvent(TelemetryEvent telemetryEvent) {
		try {
			if (!shouldPublish(telemetryEvent)) {
				return;
			}
			telemetryEventWriter.write(telemetryEvent);
		} catch (Exception e) {
			logger.trace(
					"Failed to process event '{}'.  Reason: {}",
					telemetryEvent != null ? telemetryEvent.getClass().getName() : "Unknown",
					e,
					e);
		}
	}

    public boolean publish(TelemetryEvent telemetryEvent) {
        if (publishEnabled) {
            if (!runCheck.isRunning()) {
                logger.trace("Telemetry event publishing service must be running to publish events: Event:{}", telemetryEvent);
                return false;
            }
            IEventPublishConfig config = configProvider.getConfig(telemetryEvent.getName$$());
            if (config.isPublishAllowed()) {
                return eventQueue.addEvent(telemetryEvent);
            }
        }
        return false;
    }

    public <T extends TelemetryEvent> TelemetryPublishSchedule schedule(Supplier<T> eventBuilder,
                                                                        Consumer<T> eventPublisher,
                                                                        Class<T> eventType,
                                                                        long interval,
                                                                        TimeUnit unit) {
        return gaugeScheduler.scheduleEvent(interval,unit, eventBuilder, eventPublisher, eventType);
    }

    private boolean shouldPublish(TelemetryEvent telemetryEvent) {
        String telemetryEventName = telemetryEvent.getName$$();
        IEventPublishConfig eventPublishConfig = configProvider.getConfig(telemetryEventName);
        if(!eventPublishConfig.isPublishAllowed()) {
            logger.trace("Publishing is off for event '{}'.  The event will not be tracked.", telemetryEventName);
            return false;
        }
        if (eventPublishConfig.isSamplingEnabled()) {
            final int sampleEveryNth = eventPublishConfig.sampleEveryNth();
            if (!everyNthSampler.canSample(telemetryEventName, sampleEveryNth)) {
                logger.trace("Event dropped due to sampling. event name = '{}'", telemetryEventName);
                return false;
            }
            logger.trace("Event chosen for sampling. event name = '{}'", telemetryEventName);
        } else {
            logger.trace("Sampling disabled for event '{}'", telemetryEventName);
        }
        return true;
    }

	public IEventConfigProvider getConfigProvider() {
        return configProvider;
    }

	private class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			logger.error("Failure processing published events.  Telemetry Event Publishing Service Has Stopped.", e);
			onStopped();
			try {
				telemetryEventWriter.stop();
			} catch (Exception e2) {
				logger.info("Failure trying to stop telemetry writer", e2);
			}
		}
	}

    @Override
    public IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed) {
        return configProvider.setPublishAllowedForEvent(eventName, publishAllowed);
    }

    @Override
    public IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth) {
        return configProvider.setSampleEveryNthForEvent(eventName, sampleEveryNth);
    }

    @Override
    public IEventPublishConfig disableSamplingForEvent(String eventName) {
        return configProvider.setSampleEveryNthForEvent(eventName, SAMPLING_RATE_DISABLED);
    }

    @Override
    public Collection<IEventPublishConfig> getAllEventConfigs() {
        return configProvider.getAllConfigs();
    }

    @Override
    public IEventPublishConfig getEventConfig(String eventName) {
        return configProvider.getConfig(eventName);
    }

	interface RunCheck {
        boolean isRunning();
    }

	public static class Builder {
		private final ITimeService timeService;
		private final ITelemetryEventWriter eventWriter;
		private Optional<IEventConfigProvider> eventConfigProvider = Optional.absent();
		private Optional<IEveryNthSampler> everyNthSampler = Optional.absent();
		private Optional<ITelemetryEventQueue.IQueueResultHandler> queueResultHandler = Optional.absent();
		private Optional<EventPublishScheduler> gaugeScheduler = Optional.absent();
		private ITelemetryEventQueue.Config eventQueueConfig = ITelemetryEventQueue.Config.DEFAULT;

		public Builder(ITimeService timeService, ITelemetryEventWriter telemetryEventWriter) {
			this.timeService = Objects.requireNonNull(timeService);
			this.eventWriter = Objects.requireNonNull(telemetryEventWriter);
		}

		public Builder setEventConfigProvider(IEventConfigProvider eventConfigProvider) {
			this.eventConfigProvider = Optional.of(eventConfigProvider);
			return this;
		}

		public Builder setEveryNthSampler(IEveryNthSampler sampler) {
			this.everyNthSampler = Optional.of(sampler);
			return this;
		}

		public Builder setQueueResultHandler(ITelemetryEventQueue.IQueueResultHandler queueResultHandler) {
			this.queueResultHandler =Optional.of(queueResultHandler);
			return this;
		}

		public Builder setTelemetryEventQueueConfig(ITelemetryEventQueue.Config eventQueueConfig) {
			this.eventQueueConfig = eventQueueConfig;
			return this;
		}

		public Builder setGaugeScheduler(EventPublishScheduler scheduler) {
			this.gaugeScheduler = Optional.of(scheduler);
			return this;
		}

		public TelemetryEventPublisher build() {
			ITelemetryEventQueue eventQueue = new TelemetryEventQueue(
					queueResultHandler.or(
							new DropReportHandler(timeService, DropReportHandler.Config.DEFAULT)
					),
					eventQueueConfig
			);
			EventPublishScheduler scheduler = gaugeScheduler.or(new EventPublishScheduler());
			return new TelemetryEventPublisher(
					timeService,
					eventQueue,
					eventWriter,
					eventConfigProvider.or(EventConfigProvider::new),
					everyNthSampler.or(SingleThreadedNthSampler::new),
					scheduler
			);
		}
	}
}
