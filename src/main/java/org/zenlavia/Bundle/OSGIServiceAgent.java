/*
 * Wraps an OSGi service lookup for a given interface class, with an optional filter string. In
 * cache mode the first service found is kept and returned again on later calls; in real-time mode
 * each getService call looks the service up again. search does the lookup through the
 * BundleContext and returns null when no matching service is registered.
 */
package org.zenlavia.Bundle;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OSGIServiceAgent<T> {

	/**
	 * Mode codes for type: cache keeps the first service found, real_time looks it up on every
	 * call.
	 */
	public static int cache = 0;
	public static int real_time = 1;
	
	private T service = null;
	private Class servicename = null;
	private int type = cache;
	private BundleContext context = null;
	private String filter=null;
	
	public OSGIServiceAgent(BundleContext context,Class servicename,int type)
	{
		this.servicename = servicename;
		this.type = type;
		this.context = context;
	}
	
	public OSGIServiceAgent(BundleContext context,Class servicename, String filter, int type)
	{
		this.servicename = servicename;
		this.type = type;
		this.context = context;
		this.filter = filter;
	}
	
	public OSGIServiceAgent(BundleContext context,Class servicename)
	{
		// Without a mode argument the agent uses cache mode.
		this(context,servicename,cache);		
	}
	
	/**
	 * 获取服务数据
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public T getService() throws Exception
	{
		if(type==cache)
		{
			// A null result is not kept, so the lookup is tried again on each call until a service
			// is found.
			if(this.service==null)
				this.service = search();
			return this.service ;
		}
		else if(type==real_time)
		{
			return search();
		}
		else
		{
			// Any type other than the two constants behaves like real_time.
			return search();
		}
	}
	
	/**
	 * 查找service
	 * @return
	 * @throws InvalidSyntaxException
	 */
	@SuppressWarnings("unchecked")
	private T search() throws InvalidSyntaxException
	{
		T found = null;
		ServiceReference serviceReference = null;
		if(this.filter==null)
		{
			serviceReference = this.context.getServiceReference(servicename.getName());
			if(serviceReference!=null)
			{
				// The service stays got while the caller uses it; the framework releases it when
				// this bundle stops.
				found = (T)context.getService(serviceReference);
			}
		}
		else
		{
			// The filter uses OSGi LDAP syntax, and a malformed filter throws
			// InvalidSyntaxException out through getService; the first returned reference is the
			// one used.
			ServiceReference[] references = this.context.getServiceReferences(servicename.getName(), this.filter);
			if(references!=null&&references.length>0)
			{
				serviceReference = references[0];
				found = (T)context.getService(serviceReference);
			}			
		}		
		return found;
	}	
	
}
