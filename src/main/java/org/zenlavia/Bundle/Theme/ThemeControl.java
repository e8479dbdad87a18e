/*
 * Declares a contract for applying a theme from an OSGi bundle and for adding, removing or
 * installing default named styles, with each operation taking the caller's BundleContext and
 * reporting success as a boolean.
 */
package org.zenlavia.Bundle.Theme;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public interface ThemeControl {
	public boolean setTheme(BundleContext bc, Bundle b);
	/**
	 * Same as the two-argument form but with an extra int of flags, whose meaning is left to the
	 * implementation.
	 */
	public boolean setTheme(BundleContext bc, Bundle b, int flags);
	public boolean setTheme(BundleContext bc, long b);
	/**
	 * 给主题添加一个风格
	 * 
	 * @param style_name
	 *            添加的风格的名字
	 * @param style_resource
	 *            添加风格的源资源，android是R.xml.district,java中是这个xml的URL
	 * @param properties
	 *            方便查找该风格的附加的属性
	 * @return 是否添加成功
	 */
	public boolean addStyles(BundleContext bc, String style_name, Object style_resource, Dictionary properties);
	/**
	 * Same as the four-argument addStyles but without the extra lookup properties.
	 */
	public boolean addStyles(BundleContext bc, String style_name, Object style_resource);
	public boolean removeStyles(BundleContext bc, String style_name);
	/**
	 * 添加各个默认风格
	 */
	public boolean addDefaultStyles(BundleContext bc, ZenlaviaTheme theme);
}
