package org.zenlavia.Bundle.Theme;

/**
 * A theme whose default styles ThemeControl.addDefaultStyles adds.
 */
public interface ZenlaviaTheme {
}
