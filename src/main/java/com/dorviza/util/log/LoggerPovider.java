/*
 * Supplies java.util.logging loggers by string key or by class.
 */
package com.dorviza.util.log;

import java.util.logging.Logger;

public interface LoggerPovider {

	public Logger getLogger(String key);

	public Logger getLogger(Class<?> clazz);

}
