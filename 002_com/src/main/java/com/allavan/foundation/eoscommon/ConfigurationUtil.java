package com.allavan.foundation.eoscommon;

import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.ApplicationContext;

import commonj.sdo.DataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads values of the application's user configuration (<code>user-config.xml</code> in the
 * application config folder).
 */
public class ConfigurationUtil {

	/** File name of the application's user configuration. */
	public static final String USER_CONFIG_FILE = "user-config.xml";

	/**
	 * Reads the values named by (module, group, key) triples and returns them as a data object
	 * keyed by the bare key, answering get, getString, getInt, getLong and getBoolean; an absent
	 * value reads as null, 0 or false.
	 */
	public static DataObject getUserConfigMultiValue(String[] moduleGroupKeys) {
		Configuration config = readUserConfiguration();
		final Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i + 2 < moduleGroupKeys.length; i += 3) {
			Configuration.Module module = config == null ? null : config.getModule(moduleGroupKeys[i]);
			values.put(moduleGroupKeys[i + 2], module == null ? null : module.getConfigValue(moduleGroupKeys[i + 1], moduleGroupKeys[i + 2]));
		}
		return (DataObject) Proxy.newProxyInstance(DataObject.class.getClassLoader(), new Class[] { DataObject.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (args == null || args.length == 0) {
					if ("toString".equals(name)) {
						return values.toString();
					}
					if ("hashCode".equals(name)) {
						return Integer.valueOf(System.identityHashCode(proxy));
					}
				} else if ("equals".equals(name) && args.length == 1) {
					return Boolean.valueOf(proxy == args[0]);
				} else if (args.length == 1 && args[0] instanceof String) {
					String value = values.get(args[0]);
					String text = value == null ? "" : value.trim();
					if ("get".equals(name) || "getString".equals(name)) {
						return value;
					} else if ("getInt".equals(name)) {
						return Integer.valueOf(text.length() == 0 ? 0 : Integer.parseInt(text));
					} else if ("getLong".equals(name)) {
						return Long.valueOf(text.length() == 0 ? 0L : Long.parseLong(text));
					} else if ("getBoolean".equals(name)) {
						return Boolean.valueOf(text);
					}
				}
				throw new UnsupportedOperationException(name);
			}
		});
	}

	private static Configuration readUserConfiguration() {
		File file = new File(ApplicationContext.getInstance().getApplicationConfigPath(), USER_CONFIG_FILE);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return Configuration.initConfiguration(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
}
