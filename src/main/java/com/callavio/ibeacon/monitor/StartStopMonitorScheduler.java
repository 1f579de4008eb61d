/*
 * Runs start/restart and stop requests for one BeaconMonitorInterface one at a time on a single
 * worker thread, which the constructor starts. The public methods wrap each request in a Runnable
 * and append it to a shared LinkedList, which also serves as the lock and the wait/notify object.
 * The worker takes commands in FIFO order, sleeps 50 ms and then runs each one. Each command polls
 * the monitor state every 2 ms, gives up on a transition after about 1000 ms, and pauses 80 ms
 * once the awaited state is reached. After finishAfterQueueBecomeEmpty, new commands are dropped;
 * the worker finishes what is queued, then exits and clears its monitor reference.
 */
package com.callavio.ibeacon.monitor;

import android.util.Log;

import com.callavio.ibeacon.monitor.models.BeaconMonitorState;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Executes start/stop monitor commands one after another on a background thread.
 *
 */
public class StartStopMonitorScheduler {

    private final ExecutorThread mExecThread;
    /**
     * Pending commands in arrival order; every read and write happens inside
     * synchronized(actionQueue), shared by the calling threads and the worker.
     */
    private final LinkedList<Runnable> actionQueue;
    /**
     * Once set, execute() drops new commands. The worker leaves its loop once the queue is empty.
     */
    private AtomicBoolean needFinish = new AtomicBoolean(false);

    /**
     * Handed to each command when it is created, so commands already queued keep their own
     * reference after the worker nulls this field on exit.
     */
    private BeaconMonitorInterface mBeaconMonitor;

    public StartStopMonitorScheduler(BeaconMonitorInterface monitor) {
        mBeaconMonitor = monitor;
        actionQueue = new LinkedList<Runnable>();
        mExecThread = new ExecutorThread();
        // Starting here means the worker exists before any command arrives; it blocks in wait()
        // until the first one is queued.
        mExecThread.start();
    }

    public void executeStartOrRestartCommand(OnBeaconMonitorListener l) {
        execute(new StartOrRestartRunnable(mBeaconMonitor, l));
    }

    public void executeStopCommand() {
        execute(new StopRunnable(mBeaconMonitor));
    }

    /**
     * The notify is needed because a worker waiting on an empty queue only re-checks the flag when
     * woken; without it the worker would stay blocked and never exit.
     */
    public void finishAfterQueueBecomeEmpty() {
        needFinish.set(true);
        synchronized (actionQueue) {
            actionQueue.notify();
        }
    }

    /**
     * Commands passed in after the finish flag is set are silently discarded; notify wakes the
     * single worker if it is waiting on an empty queue.
     */
    private void execute(Runnable r) {
        if (!needFinish.get()) {
            synchronized (actionQueue) {
                actionQueue.addLast(r);
                actionQueue.notify();
            }
        }
    }

    private class ExecutorThread extends Thread {
        @Override
        public void run() {
            boolean queueEmpty;
            do {
                Runnable r;
                synchronized (actionQueue) {
                    // Re-checked in a loop, so a wake-up without a queued command goes back to
                    // waiting unless finishing was requested. Interrupts are swallowed and never
                    // end the wait.
                    while (actionQueue.isEmpty() && !needFinish.get()) {
                        try {
                            actionQueue.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // The wait loop only exits with an empty queue when finishing was requested,
                    // so the worker ends without running anything.
                    if (actionQueue.isEmpty()) break;
                    r = actionQueue.removeFirst();
                    // Snapshot taken under the lock and used by the loop condition: once finishing
                    // is requested, the worker keeps looping until the command it just removed was
                    // the last one.
                    queueEmpty = actionQueue.isEmpty();
                }
                try {
                    // The sleep and the command run outside the lock, so callers can keep queueing
                    // commands while a command executes.
                    Thread.sleep(50); // additional delay between 2 sequental actions
                } catch (InterruptedException e) {
                }
                try {
                    r.run();
                } catch (RuntimeException e) {
                    Log.e("BeaconMonitor", "Exception in start/stop scheduler: " + e.getMessage());
                    e.printStackTrace();
                }
            } while (!needFinish.get() || !queueEmpty);

            mBeaconMonitor = null;
        }
    }

    /**
     * Leaves the monitor started with this listener. A monitor that is off is simply started. A
     * monitor that is on or turning on is stopped and started again. When it is turning off, the
     * command waits until it is off and then starts it. If any wait runs past MAX_WAIT, the
     * command returns and skips the rest of its steps.
     */
    private class StartOrRestartRunnable implements Runnable {
        BeaconMonitorInterface monitor;
        OnBeaconMonitorListener listener;

        public StartOrRestartRunnable(BeaconMonitorInterface monitor, OnBeaconMonitorListener l) {
            this.monitor = monitor;
            this.listener = l;
        }

        @Override
        public void run() {
            final int k0 = 2;           // sleep between 2 iteration check
            final int k1 = 80;          // pause after the awaited state is reached
            final int MAX_WAIT = 1000;  // max wait for a state change, ms

            if (monitor.getMonitorState() == BeaconMonitorState.TURNING_OFF) {
                long t0 = System.currentTimeMillis();
                while (monitor.getMonitorState() != BeaconMonitorState.TURNED_OFF) {
                    try { Thread.sleep(k0); } catch (InterruptedException e) {}
                    // Polling continues while no more than 1000 ms have passed; for example, if
                    // the monitor is still not off 1001 ms after t0, the command returns and no
                    // start is issued.
                    if ((System.currentTimeMillis() - t0) <= MAX_WAIT) continue;
                    return;
                }
                try { Thread.sleep(k1); } catch (InterruptedException e) {}
            }

            if (monitor.getMonitorState() == BeaconMonitorState.TURNED_OFF) {
                monitor.startMonitoring(listener);
                long t0 = System.currentTimeMillis();
                while (monitor.getMonitorState() != BeaconMonitorState.TURNED_ON) {
                    try { Thread.sleep(k0); } catch (InterruptedException e) {}
                    if ((System.currentTimeMillis() - t0) <= MAX_WAIT) continue;
                    return;
                }
                try { Thread.sleep(k1); } catch (InterruptedException e) {}
                return;
            }

            else if (monitor.getMonitorState() == BeaconMonitorState.TURNING_ON) {
                long t1 = System.currentTimeMillis();
                while (monitor.getMonitorState() != BeaconMonitorState.TURNED_ON) {
                    try { Thread.sleep(k0); } catch (InterruptedException e) {}
                    if ((System.currentTimeMillis() - t1) <= MAX_WAIT) continue;
                    return;
                }
                try { Thread.sleep(k1); } catch (InterruptedException e) {}
            }

            // The state is TURNED_ON either from the start or after the TURNING_ON wait; stopping
            // first makes the later start a restart.
            if (monitor.getMonitorState() == BeaconMonitorState.TURNED_ON) {
                monitor.stopMonitoring();
                long t1 = System.currentTimeMillis();
                while (monitor.getMonitorState() != BeaconMonitorState.TURNED_OFF) {
                    try { Thread.sleep(k0); } catch (InterruptedException e) {}
                    if ((System.currentTimeMillis() - t1) <= MAX_WAIT) continue;
                    return;
                }
                try { Thread.sleep(k1); } catch (InterruptedException e) {}
            }

            // Reached after the stop completes, or directly if the state read in the earlier
            // checks matched none of their branches.
            monitor.startMonitoring(listener);
            long t1 = System.currentTimeMillis();
            while (monitor.getMonitorState() != BeaconMonitorState.TURNED_ON) {
                try { Thread.sleep(k0); } catch (InterruptedException e) {}

                if ((System.currentTimeMillis() - t1) <= MAX_WAIT) continue;
                return;
            }
            try { Thread.sleep(k1); } catch (InterruptedException e) {}
        }
    }

    /**
     * Brings the monitor to TURNED_OFF. When it is turning on, the stop waits for it to reach
     * TURNED_ON first. When it is already turning off, no stop call is made and the command only
     * waits.
     */
    private class StopRunnable implements Runnable {
        BeaconMonitorInterface monitor;

        public StopRunnable(BeaconMonitorInterface monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            final int k0 = 2;           // sleep between 2 iteration check
            final int k1 = 80;          // pause after the awaited state is reached
            final int MAX_WAIT = 1000;  // max wait for a state change, ms

            if (monitor.getMonitorState() == BeaconMonitorState.TURNED_OFF)
                return;

            if (monitor.getMonitorState() == BeaconMonitorState.TURNING_ON) {
                long t1 = System.currentTimeMillis();
                while (monitor.getMonitorState() != BeaconMonitorState.TURNED_ON) {
                    try { Thread.sleep(k0); } catch (InterruptedException e) {}
                    if ((System.currentTimeMillis() - t1) <= MAX_WAIT) continue;
                    return;
                }
                try { Thread.sleep(k1); } catch (InterruptedException e) {}
            }

            // Only TURNED_ON triggers stopMonitoring; for TURNING_OFF the code falls through to
            // the wait for TURNED_OFF below.
            if (monitor.getMonitorState() == BeaconMonitorState.TURNED_ON)
                monitor.stopMonitoring();
            long t1 = System.currentTimeMillis();
            while (monitor.getMonitorState() != BeaconMonitorState.TURNED_OFF) {
                try { Thread.sleep(k0); } catch (InterruptedException e) {}
                if ((System.currentTimeMillis() - t1) <= MAX_WAIT) continue;
                return;
            }
            try { Thread.sleep(k1); } catch (InterruptedException e) {}
        }
    }
}
