// Stand-in for the DOST launcher plug-in's activator (org.jalnodex.dost.launcher), which cannot be had.
package org.jalnodex.dost.launcher.internal;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	private static Activator plugin;

	public static Activator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public PreferenceStore getPreferenceStore() {
		return new PreferenceStore();
	}

	/** The plug-in's preferences, as far as the fragment uses them: defaults go to its DefaultScope node. */
	public class PreferenceStore {

		public void setDefault(String name, String value) {
			DefaultScope.INSTANCE.getNode(getBundle().getSymbolicName()).put(name, value);
		}
	}
}
