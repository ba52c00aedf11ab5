package com.allavan.foundation.eoscommon;

import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.ApplicationContext;

import commonj.sdo.DataObject;

import java.io.File;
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
	private static final String USER_CONFIG_FILE = "user-config.xml";

	/**
	 * Reads the values named by (module, group, key) triples and returns them as a data object
	 * keyed by the bare key, answering getString, getInt and getBoolean; an absent value reads as
	 * null, 0 or false.
	 */
	public static DataObject getUserConfigMultiValue(String[] moduleGroupKeys) {
		// The file is parsed on every call. A missing file gives an empty configuration, so every
		// value reads as absent.
		Configuration config = Configuration.initConfiguration(
				new File(ApplicationContext.getInstance().getApplicationConfigPath(), USER_CONFIG_FILE).getPath());
		final Map<String, String> values = new HashMap<String, String>();
		// Reads one (module, group, key) triple per step, and one or two trailing entries are
		// ignored. Values are keyed by the bare key only, so the same key in two triples keeps the
		// last one.
		for (int i = 0; i + 2 < moduleGroupKeys.length; i += 3) {
			Configuration.Module module = config.getModule(moduleGroupKeys[i]);
			values.put(moduleGroupKeys[i + 2], module == null ? null : module.getConfigValue(moduleGroupKeys[i + 1], moduleGroupKeys[i + 2]));
		}
		return (DataObject) Proxy.newProxyInstance(DataObject.class.getClassLoader(), new Class[] { DataObject.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				String value = args != null && args.length == 1 ? values.get(args[0]) : null;
				String text = value == null ? "" : value.trim();
				if ("getString".equals(name)) {
					return value;
				} else if ("getInt".equals(name)) {
					// Trims the text first and reads a blank or absent value as 0. Anything else
					// that is not an integer, such as "1.5", throws NumberFormatException.
					return Integer.valueOf(text.length() == 0 ? 0 : Integer.parseInt(text));
				} else if ("getBoolean".equals(name)) {
					return Boolean.valueOf(text);
				}
				// Any other method throws, including toString, equals and hashCode.
				throw new UnsupportedOperationException(name);
			}
		});
	}
}
