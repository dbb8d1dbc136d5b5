package uk.dralarix.creflodollar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; it gives them the service itself. The reference
 * is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
