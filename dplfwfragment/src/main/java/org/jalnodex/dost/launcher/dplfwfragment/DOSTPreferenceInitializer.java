/*
 * Sets the default "dita.dir" preference to the absolute path of the DITA-OT1.7.5 folder shipped
 * inside this bundle; if the folder cannot be resolved, the error is logged instead.
 */
package org.jalnodex.dost.launcher.dplfwfragment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.jalnodex.dost.launcher.internal.Activator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class DOSTPreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		try {
			// toFileURL turns the bundle entry into a file: URL, so getFile below yields a real
			// directory path.
			URL url = FileLocator.toFileURL(FileLocator.find(Activator.getDefault().getBundle(), new Path("/DITA-OT1.7.5"), Collections.EMPTY_MAP));
			File file = new File(url.getFile());
			Activator.getDefault().getPreferenceStore().setDefault("dita.dir", file.getAbsolutePath());
		} catch (IOException e) {
			// On failure no default is set, so "dita.dir" stays unset.
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "org.jalnodex.dost", e.getLocalizedMessage(), e));
		}

	}

}
