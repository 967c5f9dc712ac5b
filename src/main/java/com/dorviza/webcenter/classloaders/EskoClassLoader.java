package com.dorviza.webcenter.classloaders;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ClassLoader with the approvalclient jar (generic copy) using the given jar folder name from which the main jar
 * will be loaded and using the jars files in the approvalclient folder
 *
 **/

public class EskoClassLoader {	
	private static String JARLOCATION = null;
	
	/**
	 * Jar URL arrays keyed by jar folder name. Each entry is written once under the class lock and
	 * then only read.
	 */
	private static Map<String, URL[]> jarMap = new ConcurrentHashMap<String, URL[]>(2);

	private static synchronized void readMapData(String jarFolder) throws MalformedURLException { //init only once
		if (JARLOCATION == null) {
			JARLOCATION = ResourcesUtil.initJARDirectory();
		}
		// Each folder is scanned only on first use. Jars added to the directory later are not
		// picked up.
		if (!jarMap.containsKey(jarFolder)) {
			List<URL> jarURLS = new ArrayList<>();
			//add JBoss/Wildfly specific jar(s)
			File directory = new File(JARLOCATION + File.separator + jarFolder);
			// A missing folder adds no URLs rather than failing.
			if (directory.isDirectory()) {
				for (String jar : directory.list()) {
					// Folder jars are listed before approvalclient jars, so URLClassLoader
					// resolves a class from the container specific folder first.
					jarURLS.add(new URL("jar:file:" + JARLOCATION + File.separator + jarFolder + File.separator + jar + "!/"));
				}
			}
			//handle generic client jars
			File approvalClientDir = new File(JARLOCATION + File.separator + "approvalclient");
			if (approvalClientDir.isDirectory()) {
				for (String jar : approvalClientDir.list()) {
					jarURLS.add(new URL("jar:file:" + JARLOCATION + File.separator + "approvalclient" + File.separator + jar + "!/"));
				}
			}
			jarMap.put(jarFolder, jarURLS.toArray(new URL[0]));
			
		}
	}
	
	protected URLClassLoader actualCLassLoader;
	
	protected ClassLoader rootClassLoader;
	
	EskoClassLoader(String jarFolder) {
		//initialize the root class loader after static map was initialized
		try {
			readMapData(jarFolder);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}

		rootClassLoader = Thread.currentThread().getContextClassLoader();
		// Each instance gets its own URLClassLoader, but instances for the same folder share one
		// URL array.
		actualCLassLoader = URLClassLoader.newInstance(jarMap.get(jarFolder), new EskoParentClassLoader());
	}
	
	private class EskoParentClassLoader extends ClassLoader {
		
		public EskoParentClassLoader() {
			// The parent is the system loader's parent, so application classpath classes are
			// hidden except the prefixes below.
			super(ClassLoader.getSystemClassLoader().getParent());
		}
		
		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			// These prefixes come from rootClassLoader, so the client jars and the caller share
			// the same Class objects for them.
			if (name.startsWith("javax.jms.")//JMS API
				|| name.startsWith("com.dorviza.util.")//Esko generic util API, used by the JBoss/Wildfly Jars (container specific approvalclient jars)
				|| name.startsWith("com.dorviza.wcr.tunnel.")) {//ssh stuff
				ClassLoader originalCL = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(rootClassLoader);
					return rootClassLoader.loadClass(name);
				}
				finally {
					Thread.currentThread().setContextClassLoader(originalCL);
				}
			}
			else {
				return super.findClass(name);
			}
		}
	}
	
	
	/**
	 * Runs the given code with the container specific class loader as the thread context class loader.
	 */
	public void executeWithinClassLoaderContext(final Runnable code) {
		ClassLoader originalCL = Thread.currentThread().getContextClassLoader();
		try {
			// The original context loader is restored even if code throws.
			Thread.currentThread().setContextClassLoader(this.actualCLassLoader);
			code.run();				
		}
		finally {
			Thread.currentThread().setContextClassLoader(originalCL);
		}		
	}
}
