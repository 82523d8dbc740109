/*
 * Stores a key, an owner, an observer and a callback given at construction. Each call to the
 * overridden method passes those four values, plus its source and event, to the static
 * LifecycleDispatcher.dispatch.
 */
package app.lifecycle;

import androidx.lifecycle.e_2;
import androidx.lifecycle.h_2;
import androidx.lifecycle.j_2;

import app.callback.LifecycleCallback;

public final class StateForwarder implements h_2 {

    public final String key;
    public final LifecycleDispatcher owner;
    public final StateObserver observer;
    public final LifecycleCallback callback;

    public StateForwarder(LifecycleDispatcher liveDataAny, String key, StateObserver observerAny, LifecycleCallback callback) {
        this.owner = liveDataAny;
        this.key = key;
        this.observer = observerAny;
        this.callback = callback;
    }

    @Override
    public final void a(j_2 source, e_2.a_2 event) {
        LifecycleDispatcher.dispatch(owner, key, observer, callback, source, event);
    }

}
