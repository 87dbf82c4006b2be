package com.dortevik.android.asl.managers;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.android.asl.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Set;

/**
 * Implementation of {@link INotificationManager}
 */
class NotificationManager extends AbsManager implements INotificationManager {

    /** Observers container */
    private final SparseArray<Set<NotificationObserver>> mObservers = new SparseArray<>();

    /**
     * Constructor
     *
     * @param context {@link android.content.Context}
     */
    NotificationManager(Context context) {
        super(context);
    }

    /**
     * Observers are kept per type in insertion order. Adding the same observer twice returns false
     * and leaves the set unchanged.
     */
    @Override
    public synchronized boolean registerObserver(int type, NotificationObserver observer) {
        if (observer == null) return false;

        ASLog.d("Register observer in NotificationManager. Notification Type Id: " + type + "; Class: " +
                observer.getClass().getSimpleName());

        Set<NotificationObserver> observers = mObservers.get(type);

        if (observers == null) {
            observers = new LinkedHashSet<>();
            mObservers.put(type, observers);
        }

        return observers.add(observer);
    }

    @Override
    public synchronized boolean unregisterObserver(int type, NotificationObserver observer) {
        Set<NotificationObserver> observers = mObservers.get(type);
        boolean unregisterSuccessful = false;

        if (observers != null && observers.contains(observer)) {
            ASLog.d("Unregister observer in NotificationManager. Notification Type: " + type + "; Class: " +
                    observer.getClass().getSimpleName());
            unregisterSuccessful = observers.remove(observer);
        }

        return unregisterSuccessful;
    }

    @Override
    public synchronized boolean postNotification(final int type, final Bundle bundle) {
        // Returns true as soon as there are observers, before any of them has actually run,
        // because delivery happens later on the UI thread.
        final Set<NotificationObserver> observers = mObservers.get(type);

        if (observers != null && !observers.isEmpty()) {
            postNotificationOnUiThread(type, bundle, observers);
            return true;
        }

        return false;
    }

    /**
     * Post notification without extras to the observers of the given type
     *
     */
    public synchronized boolean postNotification(int type) {
        return postNotification(type, null);
    }

    /**
     * Post notification in elements on UIThread
     *
     *
     * @param type Notification Type
     * @param bundle {@link android.os.Bundle}
     * @param observers Observers set
     */
    private void postNotificationOnUiThread(final int type, final Bundle bundle, final Set<NotificationObserver> observers) {
        ThreadUtils.performOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The set is copied when the runnable runs on the UI thread, not when the
                // notification is posted. Observers registered in between also receive it. The
                // copy is made under this manager's lock, which guards the sets.
                final ArrayList<NotificationObserver> list;
                synchronized (NotificationManager.this) {
                    list = new ArrayList<>(observers);
                }
                // Observers are walked from the most recently registered to the oldest. The first
                // one whose onNotificationReceived returns true stops delivery to the rest.
                final ListIterator<NotificationObserver> iterator = list.listIterator(list.size());
                NotificationObserver observer;

                while (iterator.hasPrevious()) {
                    observer = iterator.previous();
                    if (observer.onNotificationReceived(type, bundle)) break;
                }
            }
        });
    }
}
