package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for AndroidEventBus's annotation (the library is not served): marks a one-argument
 * method that receives the events posted with its tag.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
	/**
	 * The tag has no default here and there is no mode element, unlike AndroidEventBus, whose
	 * Subscriber gives both a default, the mode being the main thread.
	 */
	String tag();
}
