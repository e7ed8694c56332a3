// Stand-in for the Eclipse platform running the DOST launcher plug-in: Equinox with the host stand-in and the fragment.
package org.jalnodex.dost.launcher.equinox;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.jalnodex.dost.launcher.internal.Activator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class EquinoxLauncher {

	/** The host plug-in, stood in for by a bundle holding only the Activator package. */
	static final String HOST = "org.jalnodex.dost.launcher";

	/** The platform bundles the host plug-in needs; their jars are taken from this class path. */
	static final List<String> PLATFORM = List.of("org.eclipse.equinox.common", "org.eclipse.core.jobs",
			"org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.osgi.service.prefs",
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime");

	/** Usage: EquinoxLauncher [fragment folder, default dplfwfragment]. Prints the host plug-in's default dita.dir. */
	public static void main(String[] args) throws Exception {
		File fragment = new File(args.length > 0 ? args[0] : "dplfwfragment");
		System.out.println("dita.dir=" + readDitaDir(fragment));
	}

	/**
	 * Starts Equinox with the platform bundles, the host stand-in and the fragment folder (in place, its classes
	 * in target/classes as in a PDE launch), reads the host plug-in's default "dita.dir" and stops Equinox.
	 */
	public static String readDitaDir(File fragmentDir) throws Exception {
		Path work = Files.createTempDirectory("dost-equinox");
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, work.resolve("storage").toString());
		config.put("osgi.dev", "target/classes"); // as a PDE launch: a folder bundle's target/classes joins its class path
		Framework framework = ServiceLoader.load(FrameworkFactory.class, EquinoxLauncher.class.getClassLoader())
				.iterator().next().newFramework(config);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<>();
			for (URL jar : platformJars()) {
				bundles.add(context.installBundle(jar.toString()));
			}
			bundles.add(context.installBundle(hostBundle(work).toUri().toString()));
			context.installBundle("reference:" + fragmentDir.toPath().toRealPath().toUri());
			Bundle preferences = null;
			for (Bundle bundle : bundles) {
				bundle.start();
				if ("org.eclipse.equinox.preferences".equals(bundle.getSymbolicName())) {
					preferences = bundle;
				}
			}
			// DefaultScope.INSTANCE.getNode(HOST).get("dita.dir", null), through the classes inside Equinox
			Object scope = preferences.loadClass("org.eclipse.core.runtime.preferences.DefaultScope").getField("INSTANCE").get(null);
			Object node = preferences.loadClass("org.eclipse.core.runtime.preferences.IScopeContext")
					.getMethod("getNode", String.class).invoke(scope, HOST);
			return (String) preferences.loadClass("org.osgi.service.prefs.Preferences")
					.getMethod("get", String.class, String.class).invoke(node, "dita.dir", null);
		} finally {
			framework.stop();
			framework.waitForStop(10000);
			try (Stream<Path> files = Files.walk(work)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/** The jars of the PLATFORM bundles on this class path. */
	static List<URL> platformJars() throws Exception {
		List<URL> jars = new ArrayList<>();
		Enumeration<URL> manifests = EquinoxLauncher.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements()) {
			URLConnection connection = manifests.nextElement().openConnection();
			if (connection instanceof JarURLConnection) {
				String name = ((JarURLConnection) connection).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				if (name != null && PLATFORM.contains(name.split(";")[0].trim())) {
					jars.add(((JarURLConnection) connection).getJarFileURL());
				}
			}
		}
		return jars;
	}

	/** The host stand-in bundle: dost-launcher/META-INF/MANIFEST.MF and the compiled Activator package. */
	static Path hostBundle(Path dir) throws Exception {
		Path jar = dir.resolve("org.jalnodex.dost.launcher.jar");
		try (InputStream manifest = EquinoxLauncher.class.getResourceAsStream("/dost-launcher/META-INF/MANIFEST.MF");
				JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), new Manifest(manifest))) {
			for (Class<?> type : new Class<?>[] { Activator.class, Activator.PreferenceStore.class }) {
				String entry = type.getName().replace('.', '/') + ".class";
				out.putNextEntry(new JarEntry(entry));
				try (InputStream in = EquinoxLauncher.class.getResourceAsStream("/" + entry)) {
					in.transferTo(out);
				}
			}
		}
		return jar;
	}
}
