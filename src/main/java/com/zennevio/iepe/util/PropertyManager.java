/*
 * Loads context.properties from the classpath root into a static table on the first lookup and
 * answers each key from it; synchronized, so concurrent first calls load it once.
 */
package com.zennevio.iepe.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads context.properties from the classpath root once, on first use.
 */
public final class PropertyManager {
	private static Logger logger = Logger.getLogger(PropertyManager.class);

	private static Properties contextProperties = null;

	private PropertyManager() {

	}

	/**
	 * 读取context.properties中的配置
	 * 
	 * @param key
	 *            配置项名称
	 * @return 配置项的值，未配置时返回null
	 */
	public static synchronized String getContextProperty(String key) {
		// A missing or unreadable file is only logged, leaving an empty table that is not
		// reloaded, so every key then returns null.
		if (contextProperties == null) {
			contextProperties = new Properties();
			InputStream in = PropertyManager.class.getResourceAsStream("/context.properties");
			try {
				contextProperties.load(in);
				in.close();
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
		return contextProperties.getProperty(key);
	}
}
