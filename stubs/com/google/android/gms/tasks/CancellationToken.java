// Stand-in for Google Play services' CancellationToken: runs each listener once, when cancelled.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class CancellationToken {

    private boolean cancelled;
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * Takes a Runnable; Play services' token takes an OnTokenCanceledListener.
     */
    public synchronized CancellationToken onCanceledRequested(Runnable listener) {
        if (cancelled) listener.run();
        else listeners.add(listener);
        return this;
    }

    synchronized void cancel() {
        if (cancelled) return;
        cancelled = true;
        for (Runnable listener : listeners) listener.run();
        listeners.clear();
    }
}
