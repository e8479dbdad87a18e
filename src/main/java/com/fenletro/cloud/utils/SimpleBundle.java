/*
 * Implements the OSGi bundle activator with empty start and stop methods, so activation and
 * shutdown do nothing.
 */
package com.fenletro.cloud.utils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class SimpleBundle implements BundleActivator { 

	@Override 
	public void start(BundleContext context) throws Exception { 
	} 

	@Override 
	public void stop(BundleContext context) { 
	} 

}
