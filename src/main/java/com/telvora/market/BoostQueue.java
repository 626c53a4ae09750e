/*
 * Compiles packages through DexOptTool one at a time on a single background thread, fed by enqueue
 * from any thread. The queued package, its label and its rollback flag sit at the same index of
 * three lists. Those lists, the counters, running and currentPackage are all guarded by lock. The
 * first enqueue into an idle queue starts the worker, and drain clears running once the lists are
 * empty. drain reports progress, each job's result and the batch totals to the single Listener,
 * always on the worker thread.
 */
package com.telvora.market;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Очередь компиляции приложений (DexOptTool.compile) на фоновом потоке;
 * результат проверяется по статусу после компиляции.
 */
final class BoostQueue {
    private static final String TAG = "CpMarket";
    /** При MemAvailable ниже этого значения задание пропускается. */
    static final long MIN_MEM_KB = 350_000L;
    /**
     * Sent as the output of onJobFinished for a memory skip, with ok false and a null status, so a
     * listener can tell a skip from a failed compile.
     */
    static final String SKIP_LOW_MEM = "low_mem";
    /**
     * Pause after each compiled job; memory skips and already-compiled packages continue without
     * it.
     */
    private static final long PAUSE_BETWEEN_MS = 1500L;

    /**
     * All callbacks run on the worker thread; onQueueFinished runs while lock is held, so other
     * threads calling queue methods wait until it returns.
     */
    interface Listener {
        void onQueueProgress(int done, int total, String packageName,
                String label);
        void onJobFinished(String packageName, String label, boolean ok,
                boolean rollback, String status, long seconds, String output);
        void onQueueFinished(int ok, int failed, int skipped);
    }

    private static final BoostQueue INSTANCE = new BoostQueue();

    static BoostQueue get() {
        return INSTANCE;
    }

    private final Object lock = new Object();
    /**
     * Parallel lists: enqueue adds and drain removes at the same index in all three, so they
     * always have equal length.
     */
    private final List<String> packages = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<Boolean> rollbacks = new ArrayList<>();
    private Listener listener;
    private Thread worker;
    /**
     * Set by the enqueue that starts a worker and cleared by drain when it finds the lists empty,
     * both under lock, so an enqueue racing the end either lands before the empty check or sees
     * false and starts a new worker.
     */
    private boolean running;
    /**
     * Counts jobs enqueued since the queue was last idle; drain resets it together with done, ok,
     * failed and skipped.
     */
    private int total;
    private int done;
    private int ok;
    private int failed;
    private int skipped;
    private String currentPackage;

    private BoostQueue() {}

    void setListener(Listener l) {
        synchronized (lock) {
            listener = l;
        }
    }

    boolean isBusy() {
        synchronized (lock) {
            return running || !packages.isEmpty();
        }
    }

    int pendingCount() {
        synchronized (lock) {
            return packages.size();
        }
    }

    String currentPackage() {
        synchronized (lock) {
            return currentPackage;
        }
    }

    boolean isQueued(String packageName) {
        synchronized (lock) {
            return packageName != null && packages.contains(packageName);
        }
    }

    boolean isWorking(String packageName) {
        synchronized (lock) {
            return packageName != null && packageName.equals(currentPackage);
        }
    }

    /** Добавить приложение в очередь компиляции speed. */
    void enqueue(String packageName, String label) {
        enqueue(packageName, label, false);
    }

    /** @param rollback true — откат компиляции в режим verify */
    void enqueue(String packageName, String label, boolean rollback) {
        if (!DexOptTool.isSafePackage(packageName)) {
            Log.w(TAG, "boost skip bad package: " + packageName);
            return;
        }
        synchronized (lock) {
            // A package already waiting is not added again, even with a different rollback flag;
            // the running package has already left the list, so it can be queued once more.
            if (packages.contains(packageName)) {
                return;
            }
            packages.add(packageName);
            // A null or empty label falls back to the package name.
            labels.add(label != null && label.length() > 0 ? label : packageName);
            rollbacks.add(rollback);
            total++;
            if (!running) {
                running = true;
                worker = new Thread(new Runnable() {
                    @Override public void run() {
                        drain();
                    }
                }, "boost-queue");
                worker.start();
            }
        }
    }

    /**
     * Every package gets the same label, labelPrefix when it is non-empty, otherwise its own name;
     * all are queued as speed compiles, never rollbacks.
     */
    void enqueueAll(Collection<String> packageNames, String labelPrefix) {
        if (packageNames == null) {
            return;
        }
        for (String p : packageNames) {
            if (p == null) {
                continue;
            }
            enqueue(p, labelPrefix != null && labelPrefix.length() > 0
                    ? labelPrefix : p);
        }
    }

    /**
     * Takes the head job under lock and runs the memory check, compile and status lookup outside
     * it, so queue queries stay responsive during a long compile; counters are then updated under
     * lock again.
     */
    private void drain() {
        while (true) {
            String pkg;
            String label;
            boolean rollback;
            int jobTotal;
            int jobDone;
            // The listener is read under lock, so a setListener(null) from another thread cannot
            // clear it between a null check and the call.
            Listener l;
            synchronized (lock) {
                if (packages.isEmpty()) {
                    running = false;
                    currentPackage = null;
                    int fOk = ok;
                    int fFail = failed;
                    int fSkip = skipped;
                    // Counters are reset before the listener runs so a new batch counts from zero;
                    // the listener gets the snapshots taken just above.
                    total = 0;
                    done = 0;
                    ok = 0;
                    failed = 0;
                    skipped = 0;
                    if (listener != null) {
                        listener.onQueueFinished(fOk, fFail, fSkip);
                    }
                    return;
                }
                pkg = packages.remove(0);
                label = labels.remove(0);
                rollback = rollbacks.remove(0);
                currentPackage = pkg;
                // Snapshots for progress: the third of five jobs reports onQueueProgress(2, 5, …);
                // total can still grow while this job runs.
                jobTotal = total;
                jobDone = done;
                l = listener;
            }

            long memAvail = DexOptTool.memAvailableKb();
            // Only a positive reading below the limit skips: 300000 KB is skipped, while 0 or a
            // negative value never skips.
            if (memAvail > 0 && memAvail < MIN_MEM_KB) {
                Log.w(TAG, "boost skip " + pkg + ": MemAvailable="
                        + memAvail + " kb");
                synchronized (lock) {
                    skipped++;
                    done++;
                    currentPackage = null;
                    l = listener;
                }
                if (l != null) {
                    l.onJobFinished(pkg, label, false, rollback,
                            null, 0, SKIP_LOW_MEM);
                }
                continue;
            }

            // A speed job for a package already at "speed" counts as ok without compiling or a
            // progress callback; rollbacks always compile.
            if (!rollback) {
                String st = DexOptTool.status(pkg);
                if (DexOptTool.STATUS_SPEED.equals(st)) {
                    Log.i(TAG, "boost skip " + pkg + ": already speed");
                    synchronized (lock) {
                        done++;
                        ok++;
                        currentPackage = null;
                        l = listener;
                    }
                    if (l != null) {
                        l.onJobFinished(pkg, label, true, false,
                                st, 0, null);
                    }
                    continue;
                }
            }

            if (l != null) {
                l.onQueueProgress(jobDone, jobTotal, pkg, label);
            }

            long start = System.currentTimeMillis();
            DexOptTool.CompileResult r = DexOptTool.compile(pkg,
                    rollback ? DexOptTool.FILTER_VERIFY : DexOptTool.FILTER_SPEED);
            // Whole seconds rounded down, at least 1: 400 ms gives 1, 2500 ms gives 2.
            long sec = Math.max(1, (System.currentTimeMillis() - start) / 1000L);
            String st = DexOptTool.status(pkg);
            // The compile must report ok and the status must agree: "speed" after a speed job,
            // anything else after a rollback; a null status accepts r.ok alone.
            boolean success = r.ok && (st == null
                    || (rollback ? !DexOptTool.STATUS_SPEED.equals(st) : DexOptTool.STATUS_SPEED.equals(st)));

            synchronized (lock) {
                done++;
                if (success) {
                    ok++;
                } else {
                    failed++;
                }
                currentPackage = null;
                l = listener;
            }
            Log.i(TAG, "boost " + (rollback ? "rollback" : "compile") + " " + pkg
                    + " ok=" + success + " status=" + st
                    + " " + sec + "s out=" + r.output);
            if (l != null) {
                l.onJobFinished(pkg, label, success, rollback,
                        st, sec, success ? null : r.output);
            }

            try {
                // After an interrupt the flag is set again, so every later sleep throws at once;
                // pauses are skipped from then on but the queue still drains.
                Thread.sleep(PAUSE_BETWEEN_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
