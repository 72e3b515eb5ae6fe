/*
 * Names each thread after its pool. For every mode except 1 it wraps the task in PriorityRunnable,
 * so the priority is set inside the new thread when it starts; mode 1 threads get no priority
 * change.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

/**
 * The thread factories for the pools: each new worker thread is handed out with the given
 * thread priority and name. mode: 0 = repository loading, 1 = saved-search
 * worker, other = VOD worker.
 */
public final class LoaderThreadFactory implements ThreadFactory {

    /**
     * Any value other than 0 or 1 gives a vod-loader thread.
     */
    public final int mode;

    public LoaderThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (mode) {
            case 0:
                return new Thread(new PriorityRunnable(r, 0 /* BACKGROUND */), "repo-loader");
            case 1:
                return new Thread(r, "saved-search");
            default:
                return new Thread(new PriorityRunnable(r, 1 /* LESS_FAVORABLE */), "vod-loader");
        }
    }
}
