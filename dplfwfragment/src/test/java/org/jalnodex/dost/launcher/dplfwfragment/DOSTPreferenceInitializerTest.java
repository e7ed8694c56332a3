package org.jalnodex.dost.launcher.dplfwfragment;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.jalnodex.dost.launcher.equinox.EquinoxLauncher;
import org.junit.Test;

public class DOSTPreferenceInitializerTest {

	@Test
	public void ditaDirDefaultsToTheBundledFolder() throws Exception {
		// Tests run in the module folder, which is the fragment bundle (its classes in target/classes).
		File fragment = new File(".");
		assertEquals(new File(fragment, "DITA-OT1.7.5").toPath().toRealPath().toString(),
				EquinoxLauncher.readDitaDir(fragment));
	}
}
