package com.renrilin.telemetry.publish.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Channel Handler that lets writers wait for the channel to become writable.<br/>
 * See javadoc on {@link #wait(Channel, long)}
 */
public class NettyWaitForChannelWrite extends ChannelInboundHandlerAdapter {
    private ReentrantLock waitForWriteLock = new ReentrantLock();
    private Condition waitForWriteCondition = waitForWriteLock.newCondition();

    /**
     * Replaces the lock and condition used for waiting.
     */
    void setWriteLockAndCondition(ReentrantLock writeLock, Condition writeCondition) {
        // The condition must come from the given lock, since await and signal require holding
        // their own lock. Writers already sleeping keep the old pair.
        this.waitForWriteLock = writeLock;
        this.waitForWriteCondition = writeCondition;
    }

    /**
     * Called when the writability of the Channel changes. Does not GUARANTEE that it
     * is currently writable.
     */
    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        waitForWriteLock.lock();
        try {
            // Wakes every waiting writer. Each one rechecks isWritable, because writability may
            // have flipped back.
            waitForWriteCondition.signalAll();
        } finally {
            waitForWriteLock.unlock();
        }
    }

    /**
     * Wait for a period of time for the current channel to become writable before a write attempt is made.
     * If the channel is not currently writable, we will wait for up to {@code maxSleepTimeMs} for the channel to become
     * writable before making a write attempt. If the write attempt times out, then the event is dropped.
     *
     * @param channel the channel to write the event to
     * @param maxSleepTimeMs the maximum sleep time before failing and dropping the event
     * @return if the channel is writable after waiting
     */
    public boolean wait(Channel channel, final long maxSleepTimeMs) {
        if (channel.isWritable()) {
            return true;
        } else {
            // An inactive channel is never waited on; the write fails at once.
            if (!channel.isActive()) {
                return false;
            }
            sleep(channel, maxSleepTimeMs);
            return channel.isWritable();
        }
    }

    private void sleep(Channel channel, final long timeInMs) {
        waitForWriteLock.lock();
        try {
            // Rechecked under the lock, because a signal sent between the first check and the
            // await would otherwise be missed.
            if (channel.isWritable()) {return;}
            waitForWriteCondition.await(timeInMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the flag. The caller still gets the
            // current writability.
            Thread.currentThread().interrupt();
        } finally {
            waitForWriteLock.unlock();
        }
    }
}
