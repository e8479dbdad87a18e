/*
 * Starts an embedded Felix OSGi framework found through ServiceLoader. It checks three
 * OSGIServiceAgent modes against the same ZenlaviaTheme registrations. The default agent keeps the
 * first service it found, and a real-time agent picks the highest-ranked service on every call. A
 * filtered real-time agent sees only services whose properties match. The framework is stopped in
 * finally and waited on for up to ten seconds.
 */
package org.zenlavia.Bundle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenletro.cloud.utils.SimpleBundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.zenlavia.Bundle.Theme.ZenlaviaTheme;

/** The README's OSGi example, in a real Felix framework. */
public class OSGIServiceAgentTest {

	/**
	 * Builds service properties with a style for the LDAP filter and a ranking; OSGi prefers the
	 * highest service.ranking when several services match.
	 */
	private static Hashtable<String, Object> props(String style, int ranking) {
		Hashtable<String, Object> p = new Hashtable<>();
		p.put("style", style);
		p.put(Constants.SERVICE_RANKING, ranking);
		return p;
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getsServicesInCacheRealTimeAndFilterModes() throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, "target/osgi-cache");
		// The storage folder is wiped only when the framework first initialises, so each run
		// starts with no cached bundles. SimpleBundle runs as an activator of the system bundle.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("felix.systembundle.activators", Collections.singletonList(new SimpleBundle()));
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			BundleContext bc = framework.getBundleContext();
			OSGIServiceAgent<ZenlaviaTheme> cached = new OSGIServiceAgent<>(bc, ZenlaviaTheme.class);
			OSGIServiceAgent<ZenlaviaTheme> live = new OSGIServiceAgent<>(bc, ZenlaviaTheme.class, OSGIServiceAgent.real_time);
			OSGIServiceAgent<ZenlaviaTheme> light = new OSGIServiceAgent<>(bc, ZenlaviaTheme.class, "(style=light)", OSGIServiceAgent.real_time);
			// With no service registered this gives null. Because the next call finds first, the
			// null is not kept.
			assertNull(cached.getService());

			ZenlaviaTheme first = new ZenlaviaTheme() { }, second = new ZenlaviaTheme() { };
			ServiceRegistration<ZenlaviaTheme> reg = bc.registerService(ZenlaviaTheme.class, first, props("light", 0));
			assertSame(first, cached.getService());
			bc.registerService(ZenlaviaTheme.class, second, props("dark", 10));
			assertSame(second, live.getService());
			assertSame(first, cached.getService());
			assertSame(first, light.getService());

			// After unregistering, the default agent still returns the object it holds, while the
			// filtered live agent finds no light service.
			reg.unregister();
			assertSame(first, cached.getService());
			assertNull(light.getService());

			// a service made by a factory stays in use while the agent hands it out
			final boolean[] disposed = { false };
			bc.registerService(ZenlaviaTheme.class, new ServiceFactory<ZenlaviaTheme>() {
				public ZenlaviaTheme getService(Bundle bundle, ServiceRegistration<ZenlaviaTheme> registration) {
					return new ZenlaviaTheme() { };
				}

				public void ungetService(Bundle bundle, ServiceRegistration<ZenlaviaTheme> registration, ZenlaviaTheme service) {
					disposed[0] = true;
				}
			}, props("made", 20));
			// OSGi keeps one factory-made object per bundle while its use count is above zero.
			// Getting the same object twice, with ungetService never run, means the agent has not
			// released it between calls.
			assertSame(live.getService(), live.getService());
			assertFalse(disposed[0]);
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
