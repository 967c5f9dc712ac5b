package com.dorviza.webcenter.classloaders;

import java.io.IOException;

/**
 * Shared class loader for the Wildfly specific approval client jars.
 *
 */
public class WildflyClassLoader {
	private static final EskoClassLoader instance = new EskoClassLoader("wildfly");
	
	public static EskoClassLoader getInstance() throws ClassNotFoundException, IOException {
		return instance;
	}
}
