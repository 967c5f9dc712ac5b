/*
 * Chooses one logger provider when the class loads: the first one found through ServiceLoader, or
 * else a default backed directly by java.util.logging. Both static getters then delegate to it.
 */
package com.dorviza.util.log;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.logging.Logger;

public class LogFactory {

	private static LoggerPovider provider;

	static {
		LoggerPovider helper = null;

		Iterator<LoggerPovider> iter = ServiceLoader.load(LoggerPovider.class, LogFactory.class.getClassLoader()).iterator();

		while (iter.hasNext()) {
			try {
				// An Exception from next() is printed and the next entry is tried; the first
				// provider returned ends the loop.
				helper = iter.next();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			break;
		}

		if (helper != null) {
			provider = helper;
		} else {
			provider = new LoggerPovider() {

				@Override
				public Logger getLogger(String key) {
					return Logger.getLogger(key);
				}

				@Override
				public Logger getLogger(Class<?> clazz) {
					return getLogger(clazz.getName());
				}
			};
		}
	}

	public static Logger getLogger(Class<?> clazz) {
		return provider.getLogger(clazz);
	}

	public static Logger getLogger(String key) {
		return provider.getLogger(key);
	}

}
