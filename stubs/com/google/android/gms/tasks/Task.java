// Stand-in for Google Play services' Task: completes once, with a result or cancelled, and tells
// its listeners on the thread that completes it, or at once when they come later. The stand-in's
// location requests never fail, so failure listeners are accepted and never run.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private boolean complete;
    private boolean canceled;
    private T result;
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnCanceledListener> canceledListeners = new ArrayList<>();

    /**
     * Play services runs executor-less listeners on the main thread, not the calling or completing
     * one.
     */
    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (!complete) successListeners.add(listener);
        else if (!canceled) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public synchronized Task<T> addOnCanceledListener(OnCanceledListener listener) {
        if (!complete) canceledListeners.add(listener);
        else if (canceled) listener.onCanceled();
        return this;
    }

    /**
     * A repeat completion is silently ignored; Play services' setResult throws instead.
     */
    public synchronized void setResult(T value) {
        if (complete) return;
        complete = true;
        result = value;
        for (OnSuccessListener<? super T> listener : successListeners) listener.onSuccess(value);
    }

    // Cancelling tells only the cancel listeners: neither success nor failure ones run.
    public synchronized void cancel() {
        if (complete) return;
        complete = true;
        canceled = true;
        for (OnCanceledListener listener : canceledListeners) listener.onCanceled();
    }
}
