package com.torrazo.utilities;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/*
 * This class is necessary if you want:
 * 1. Call load() on a native library from Java
 * 2. The native library depends on other native libraries
 * 3. You want the dependent libraries to be found in Quartus' directories
 *
 */
public abstract class AltLibraryLoader {

	enum Os {
		WINDOWS, LINUX
	};

	enum Status {
		NONE, LAZY, ACTIVE
	};

	/**
	 * This is null on anything other than Linux or Windows. In that case mapLibraryName rejects
	 * both .so and .dll names.
	 */
	static final Os os = findCurrentOs();

	private static Os findCurrentOs() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.startsWith("linux")) {
			return Os.LINUX;
		}
		if (osName.startsWith("windows")) {
			return Os.WINDOWS;
		}
		return null;
	}

	private static File quartusBinDir = null;
	private static final Map<String, AltNativeLibrary> loadedLibraries = new LinkedHashMap();
	private static final AltLibraryLoader baseLibarayLoader = new AltLibraryLoader() {
		protected void load(String filename) {
			System.load(filename);
		}
	};

	private static boolean disableFallback = false;

	/**
	 * Clearing quartusBinDir forces the next getQuartusBinDir call to look the directory up again.
	 */
	public static synchronized void disableFallbackForTest(boolean disable) {
		// Test may be called more than once. The bin directory is looked up
		// again whenever disableFallback changes
		if (disableFallback == disable) {
			return;
		}
		disableFallback = disable;
		quartusBinDir = null;
	}

	public void loadLibraries(String... libnames) {
		// Every loader shares loadedLibraries, so loading is serialised on it, as finalize is.
		synchronized (loadedLibraries) {
			doLoad(libnames);
		}
	}

	/**
	 * All names but the last are dependencies. They are loaded lazily, on Windows only, and each
	 * may list alternatives separated by '|', where the first one found wins. The last name is
	 * always loaded actively and is not split on '|'.
	 */
	private synchronized void doLoad(String[] libnames) {
		File binDir = getQuartusBinDir();
		// Without the test flag a missing bin directory is not fatal, and loading falls back to
		// System.loadLibrary.
		if ((binDir == null) && disableFallback) {
			throw new UnsatisfiedLinkError("Can't locate directory containing native libraries");
		}
		if ((libnames == null) || (libnames.length == 0)) {
			return;
		}
		if (os == Os.WINDOWS) {
			// This must come before initIds0 and any loadLazy call, since those are native
			// methods.
			baseLibarayLoader.doLoad("sld_utiljni", true);
			AltNativeLibrary.initIds0();
			for (int i = 0; i < libnames.length - 1; i++) {
				String[] altNames = libnames[i].split("\\|");
				for (String altName : altNames) {
					if (doLoad(altName, false)) {
						break;
					}
				}
			}
		}
		doLoad(libnames[libnames.length - 1], true);
	}

	/**
	 * Returns true if the library is already loaded or was loaded now. Returns false if the name
	 * belongs to another OS or the file is absent.
	 */
	private boolean doLoad(String libname, boolean active) {
		String leafName = mapLibraryName(libname, os);
		if (leafName == null) {
			return false;
		}

		AltNativeLibrary lib = loadedLibraries.get(leafName);
		boolean newLib = false;
		if (lib == null) {
			lib = new AltNativeLibrary();
			newLib = true;
			// Put lib in the list later, so we don't need to unadd it if the file is missing.
		}

		// ACTIVE satisfies any request. LAZY only satisfies another lazy request, so an active
		// request reloads it through load().
		if ((lib.getStatus() == Status.ACTIVE) || ((lib.getStatus() == Status.LAZY) && !active)) {
			return true;
		}

		File binDir = getQuartusBinDir();
		// With a null binDir the file is not looked for here: System.loadLibrary searches for it
		// below.
		File file = new File(binDir, leafName);
		if ((binDir != null) && !file.isFile()) {
			return false;
		}
		if (newLib) {
			loadedLibraries.put(leafName, lib);
		}
		try {
			if (binDir != null) {
				if (active) {
					load(file.getPath());
					lib.setStatus(Status.ACTIVE);
				} else if (os == Os.WINDOWS) {
					lib.loadLazy(file.getPath());
				}
			} else {
				if (active) {
					// unmapLibraryName turns "libfoo.so" or "foo.dll" back into "foo", the form
					// System.loadLibrary expects.
					System.loadLibrary(unmapLibraryName(leafName));
					lib.setStatus(Status.ACTIVE);
				}
			}
		} catch (LinkageError e) {
			e.printStackTrace(); // This seems to be the only way to get the
			// underlying cause
			throw e;
		}
		return true;
	}

	protected abstract void load(String filename);

	/**
	 * This holds all state associated with the loading of a single library with the JVM
	 */
	static class AltNativeLibrary {

		private long handle;
		private Status status = Status.NONE;

		Status getStatus() {
			return status;
		}

		public void setStatus(Status newStatus) {
			status = newStatus;
		}

		public void loadLazy(String filename) {
			load0(filename, true);
			setStatus(Status.LAZY);
		}

		protected void finalize() {
			synchronized (loadedLibraries) {
				unload0();
				setStatus(Status.NONE);
			}
		}

		static native void initIds0();

		private native void load0(String filename, boolean lazy);

		private native void unload0();

	}

	/**
	 * This matches "libfoo.so" and "libfoo.so.1", but not "libfoo.so.1.2".
	 */
	private static Pattern linuxLibPattern = Pattern.compile("(.+)\\.so(\\.\\d+)?");

	static String mapLibraryName(String libname, Os platform) {
		// Names that are already .so (optionally versioned) or .dll are used as they are,
		// but only on the platform they belong to
		if (linuxLibPattern.matcher(libname).matches()) {
			return (platform == Os.LINUX) ? libname : null;
		}
		if (libname.endsWith(".dll")) {
			return (platform == Os.WINDOWS) ? libname : null;
		}
		return System.mapLibraryName(libname);
	}

	static String unmapLibraryName(String leafName) {
		if (leafName.endsWith(".so")) {
			// This drops a three-character prefix and ".so", so "libfoo.so" becomes "foo".
			// Versioned names like "libfoo.so.1" do not end in ".so" and are returned unchanged.
			return leafName.substring(3, leafName.length() - 3);
		}
		if (leafName.endsWith(".dll")) {
			return leafName.substring(0, leafName.length() - 4);
		}
		return leafName;
	}

	public static synchronized File getQuartusBinDir() {
		// The directory is cached once found. A null result is looked up again on every call.
		if (quartusBinDir == null) {
			File quartusDir = getQuartusDir();
			String binDirLeaf = getBinDirLeaf();
			if ((quartusDir != null) && (binDirLeaf != null)) {
				quartusBinDir = new File(quartusDir, binDirLeaf);
			}
		}
		return quartusBinDir;
	}

	/**
	 * Lookup order: QUARTUS_DIR alone when ACDS_OVERLAY or ACDS_DEV_KIT is "1", then the location
	 * of this class's jar, then QUARTUS_DIR, then QUARTUS_ROOTDIR.
	 */
	static File getQuartusDir() {
		String acdsOverlay = System.getenv("ACDS_OVERLAY");
		String acdsDevKit = System.getenv("ACDS_DEV_KIT");
		String quartusRootDir = System.getenv("QUARTUS_DIR");
		File qd = null;
		if ("1".equals(acdsOverlay) || "1".equals(acdsDevKit)) {
			// Don't use the JAR location here.
			// If you are a developer using a .class, use ACDS_OVERLAY=1 and QUARTUS_DIR=<your quartus dir>
			return (quartusRootDir == null) ? null : new File(quartusRootDir);
		}
		Class thisClass = AltLibraryLoader.class;
		URL url = thisClass.getClassLoader()
				.getResource(thisClass.getName().replace('.', '/') + ".class");
		File jarFile = decodeJarUrl(url);
		if (jarFile != null) {
			qd = stepUpToQuartusRootdir(jarFile);
			// If the .jar is not in a known tree, fall through to the environment
			if (qd != null) {
				return qd;
			}
		}

		if (quartusRootDir == null) {
			quartusRootDir = System.getenv(QuartusPlatform.QUARTUS_ROOTDIR);
		}
		if (quartusRootDir != null) {
			return new File(quartusRootDir);
		}
		return null;
	}

	static File decodeJarUrl(URL url) {
		// Input is something like this:
		// jar:file:/C:/altera/10.0/nios2eds/sdk2/lib/java/sdkgui.jar!/com/torrazo/sopc/module/cpuArchitecture/Constants.class
		String urlName = url.toString();
		// Going through URI decodes escapes such as %20 in the path.
		URI uri = URI.create("file://" + url.getPath());
		String uriPath = uri.getPath();
		int index = uriPath.indexOf(".jar!/");
		if (!urlName.startsWith("jar:file:/") || (index <= 10)) {
			return null;
		}
		// Path is now /C:/altera/10.0/nios2eds/sdk2/lib/java/sdkgui.jar...
		// or on Linux,    /user/altera/nios2eds/sdk2/lib/java/sdkgui.jar...
		int startIndex;
		if (os == Os.WINDOWS) {
			// On Windows:
			// "////" - keep only the last "//"
			// "//x"  - UNC path, keep the "//"
			// "/"    - drive path, drop the leading "/"
			if (uriPath.startsWith("////")) {
				startIndex = 2;
			} else {
				if ((uriPath.length() >= 3) && uriPath.startsWith("//")
						&& (uriPath.charAt(2) != '/')) {
					startIndex = 0;
				} else {
					startIndex = 1;
				}
			}
		} else {
			startIndex = 0;
		}
		// index + 4 keeps the ".jar" suffix. On Windows "/C:/a/sdkgui.jar!/x" becomes
		// "C:/a/sdkgui.jar".
		String jarName = uriPath.substring(startIndex, index + 4);
		return new File(jarName);
	}

	/**
	 * For example "/opt/x/nios2eds/sdk2/lib/java/sdkgui.jar" gives "/opt/x/quartus". A
	 * "sopc_builder" ancestor gives its parent instead.
	 */
	static File stepUpToQuartusRootdir(File f) {
		while (f != null) {
			String leafName = f.getName();
			File parent = f.getParentFile();
			if ("sopc_builder".equals(leafName)) {
				return parent;
			}
			if ("nios2eds".equals(leafName)) {
				return new File(parent, "quartus");
			}
			f = parent;
		}
		return null;
	}

	/**
	 * Results are "bin" for 32-bit Windows, "linux" for 32-bit Linux, and "bin64" or "linux64" for
	 * arch names ending in a non-digit followed by "64", such as "amd64". Any other architecture
	 * gives null.
	 */
	private static String getBinDirLeaf() {
		String bits;
		String arch = System.getProperty("os.arch").toLowerCase();
		if ("x86".equals(arch) || "i386".equals(arch)) {
			bits = "";
		} else if (arch.matches(".*\\D64")) {
			bits = "64";
		} else {
			return null;
		}
		String base = (os == Os.LINUX) ? "linux" : "bin";
		return base + bits;
	}

}
