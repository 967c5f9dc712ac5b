package com.dorviza.webcenter.classloaders;

import java.io.IOException;

/**
 * Shared class loader for the JBoss specific approval client jars.
 **/
public class JBossClassLoader {
	private static final EskoClassLoader instance = new EskoClassLoader("jboss");
	
	public static EskoClassLoader getInstance() throws ClassNotFoundException, IOException {
		return instance;
	}
}
