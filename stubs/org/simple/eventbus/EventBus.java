package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidEventBus (the library is not served), with the members the app calls:
 * a registered object's @Subscriber methods (private ones too) receive the events posted with
 * their tag whose type they accept, on the main thread.
 */
public class EventBus {
	private static final EventBus sDefault = new EventBus();

	private final List<Object[]> mSubscriptions = new ArrayList<Object[]>();

	public static EventBus getDefault() {
		return sDefault;
	}

	public synchronized void register(Object subscriber) {
		for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Subscriber s = m.getAnnotation(Subscriber.class);
				if (s != null && m.getParameterTypes().length == 1) {
					m.setAccessible(true);
					mSubscriptions.add(new Object[] { subscriber, m, s.tag() });
				}
			}
		}
	}

	public synchronized void unregister(Object subscriber) {
		for (int i = mSubscriptions.size() - 1; i >= 0; i--) {
			if (mSubscriptions.get(i)[0] == subscriber) {
				mSubscriptions.remove(i);
			}
		}
	}

	public void post(final Object event, String tag) {
		final List<Object[]> targets = new ArrayList<Object[]>();
		synchronized (this) {
			for (Object[] s : mSubscriptions) {
				if (s[2].equals(tag) && ((Method) s[1]).getParameterTypes()[0].isInstance(event)) {
					targets.add(s);
				}
			}
		}
		for (final Object[] s : targets) {
			// Every subscriber runs on the main thread here, at once when posted from it and
			// through a main-thread Handler otherwise, unlike AndroidEventBus, whose @Subscriber
			// can also choose posting-thread or async delivery.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				deliver(s, event);
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						deliver(s, event);
					}
				});
			}
		}
	}

	private void deliver(Object[] s, Object event) {
		synchronized (this) {
			// an object unregistered after the post no longer gets the event
			if (!mSubscriptions.contains(s)) {
				return;
			}
		}
		try {
			((Method) s[1]).invoke(s[0], event);
		} catch (Exception e) {
			throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
		}
	}
}
