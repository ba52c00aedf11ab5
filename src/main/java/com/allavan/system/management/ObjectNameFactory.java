/*
 * Builds the platform's object names by appending key=value pairs after the domain in a fixed
 * order: type, app, contribution, name. It also turns a name into a query pattern for lookups on a
 * connection. A name built without the pattern flag can still be passed to findObjectName(s),
 * which widen it with ",*" before querying.
 */
package com.allavan.system.management;

import java.io.IOException;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Builds and finds the object names of the platform's MBeans:
 * "com.allavan:type=..,app=..[,contribution=..],name=..", keys with a null value left out. A name
 * serves as a template when finding: every name holding its keys (and maybe others) matches.
 */
public class ObjectNameFactory {

	private static final String DOMAIN = "com.allavan";

	private ObjectNameFactory() {
	}

	public static ObjectName buildObjectName(String type, String app, String name) {
		return buildObjectName(type, app, null, name, false);
	}

	public static ObjectName buildObjectName(String type, String app, String name, boolean pattern) {
		return buildObjectName(type, app, null, name, pattern);
	}

	public static ObjectName buildObjectName(String type, String app, String contribution, String name) {
		return buildObjectName(type, app, contribution, name, false);
	}

	private static ObjectName buildObjectName(String type, String app, String contribution, String name,
			boolean pattern) {
		StringBuilder buf = new StringBuilder(DOMAIN).append(':');
		append(buf, "type", type);
		append(buf, "app", app);
		append(buf, "contribution", contribution);
		append(buf, "name", name);
		if (pattern) {
			// A pattern name ends in a wildcard: "*" when no key was added ("com.allavan:*"), else
			// ",*" (type "Server" gives "com.allavan:type=Server,*").
			buf.append(buf.charAt(buf.length() - 1) == ':' ? "*" : ",*");
		}
		try {
			return new ObjectName(buf.toString());
		} catch (MalformedObjectNameException e) {
			// A malformed name becomes unchecked and carries the rejected text, so callers need
			// not handle the checked exception.
			throw new IllegalArgumentException(buf.toString(), e);
		}
	}

	private static void append(StringBuilder buf, String key, String value) {
		if (value == null) {
			return;
		}
		// The first pair follows the colon directly; every later pair is preceded by a comma.
		if (buf.charAt(buf.length() - 1) != ':') {
			buf.append(',');
		}
		buf.append(key).append('=').append(needsQuote(value) ? ObjectName.quote(value) : value);
	}

	/**
	 * A value is quoted when it holds a character that is not allowed or would act as a wildcard
	 * in an unquoted value; e.g. "a,b" becomes "\"a,b\"". An empty value is quoted too, because an
	 * unquoted empty value is rejected.
	 */
	private static boolean needsQuote(String value) {
		for (char c : value.toCharArray()) {
			if (",=:\"*?\n".indexOf(c) >= 0) {
				return true;
			}
		}
		return value.length() == 0;
	}

	/**
	 * The first registered name matching the template, or null.
	 */
	public static ObjectName findObjectName(MBeanServerConnection connection, ObjectName template) throws IOException {
		ObjectName[] names = findObjectNames(connection, template);
		// queryNames returns a Set with no defined order, so when several names match, "first" is
		// whichever the set yields first.
		return names.length == 0 ? null : names[0];
	}

	/**
	 * All registered names matching the template.
	 */
	public static ObjectName[] findObjectNames(MBeanServerConnection connection, ObjectName template)
			throws IOException {
		Set<ObjectName> names = connection.queryNames(toPattern(template), null);
		return names.toArray(new ObjectName[names.size()]);
	}

	private static ObjectName toPattern(ObjectName template) {
		// A template that is already a pattern is used unchanged.
		if (template.isPattern()) {
			return template;
		}
		String keys = template.getKeyPropertyListString();
		try {
			// Appending ",*" to the template's key list makes a property-list pattern that matches
			// every name holding at least those key=value pairs.
			return new ObjectName(template.getDomain() + ":" + (keys.length() == 0 ? "*" : keys + ",*"));
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(template.toString(), e);
		}
	}
}
