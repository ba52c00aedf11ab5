/*
 * Keeps one XML configuration in memory as an ordered tree of Module, Group and Value, and
 * converts between that tree and the file. initConfiguration builds the object and fills it
 * through reload for a path or read for a stream. read replaces all modules by walking direct
 * children with matching tags; save builds a fresh DOM from the tree and writes it over the file.
 * Modules and groups are created on demand by addModule, addGroup and setValue. getGroups and
 * getValues hand out snapshot maps. Locking is per object, so the Configuration, each Module and
 * each Group lock separately.
 */
package com.allavan.infra.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One configuration file: modules of groups of named values, read from and written to plain XML
 * (<code>module[@name] &gt; group[@name] &gt; configValue[@key]</code> = text). Names are exact-case,
 * texts are kept as written; a null value is not written and so reads back as null.
 */
public class Configuration implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ROOT = "configuration";
	private static final String MODULE = "module";
	private static final String GROUP = "group";
	private static final String VALUE = "configValue";
	private static final String NAME = "name";
	private static final String KEY = "key";

	/** The file read and saved; null when read from a stream (save is then a no-op). */
	private final String fileLocation;

	/**
	 * read replaces this default with the tag of the parsed root, so save writes the same root
	 * name back: a file rooted at settings is saved rooted at settings.
	 */
	private String rootName = ROOT;

	/**
	 * Insertion order is file order, so a read followed by save keeps the modules in their
	 * original order.
	 */
	private final Map<String, Module> modules = new LinkedHashMap<String, Module>();

	private Configuration(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	/**
	 * Reads the file; a file that does not exist yet gives an empty configuration that save creates.
	 */
	public static Configuration initConfiguration(String fileLocation) {
		Configuration config = new Configuration(fileLocation);
		// On a path with no file, reload clears and returns, so the result is an empty
		// configuration rather than an error.
		config.reload();
		return config;
	}

	public static Configuration initConfiguration(InputStream in) {
		Configuration config = new Configuration(null);
		config.read(in);
		return config;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public synchronized Module getModule(String name) {
		return modules.get(name);
	}

	/**
	 * Returns the module of that name, creating it if absent.
	 */
	public synchronized Module addModule(String name) {
		Module module = modules.get(name);
		if (module == null) {
			module = new Module();
			modules.put(name, module);
		}
		return module;
	}

	/**
	 * Re-reads the file into this same object.
	 */
	public synchronized void reload() {
		// A configuration built from a stream has nothing to re-read, so its current modules are
		// kept.
		if (fileLocation == null) {
			return;
		}
		File file = new File(fileLocation);
		if (!file.exists()) {
			// Clearing here means a reload after the file was deleted drops every module still
			// held in memory.
			modules.clear();
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			read(in);
		} catch (IOException e) {
			// Only opening or reading the file lands here; parse failures are already wrapped by
			// read.
			throw new IllegalStateException("Cannot read configuration file " + fileLocation, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Also called from reload while its lock is held; Java monitors are reentrant, so this does
	 * not block.
	 */
	private synchronized void read(InputStream in) {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot parse configuration " + (fileLocation == null ? "stream" : fileLocation), e);
		}
		Element root = doc.getDocumentElement();
		rootName = root.getTagName();
		// Parsing happens before this clear, so a malformed file throws and leaves the old content
		// in place. A successful reload drops modules, groups and values that were removed from
		// the file.
		modules.clear();
		for (Element moduleElement : children(root, MODULE)) {
			// Two module elements with the same name merge into one module, because addModule
			// returns the existing one. A missing name attribute reads as the empty string under
			// DOM getAttribute.
			Module module = addModule(moduleElement.getAttribute(NAME));
			for (Element groupElement : children(moduleElement, GROUP)) {
				String groupName = groupElement.getAttribute(NAME);
				// The group is added even when it has no values, so an empty group element
				// survives and save writes it back.
				module.addGroup(groupName);
				for (Element valueElement : children(groupElement, VALUE)) {
					// getTextContent keeps surrounding whitespace and gives "" for an empty
					// element, so values read from a file are never null. A repeated key in one
					// group keeps the last text.
					module.setValue(groupName, valueElement.getAttribute(KEY), valueElement.getTextContent());
				}
			}
		}
	}

	/**
	 * Collects only direct element children with exactly this tag; text, comments and deeper
	 * descendants are skipped.
	 */
	private static java.util.List<Element> children(Element parent, String tag) {
		java.util.List<Element> result = new java.util.ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && tag.equals(node.getNodeName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/**
	 * Writes every module back to the file; does nothing for a configuration read from a stream.
	 */
	public synchronized void save() {
		if (fileLocation == null) {
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.setXmlStandalone(true);
			Element root = doc.createElement(rootName);
			doc.appendChild(root);
			for (Map.Entry<String, Module> moduleEntry : modules.entrySet()) {
				Element moduleElement = doc.createElement(MODULE);
				moduleElement.setAttribute(NAME, moduleEntry.getKey());
				root.appendChild(moduleElement);
				for (Group group : moduleEntry.getValue().getGroups().values()) {
					Element groupElement = doc.createElement(GROUP);
					groupElement.setAttribute(NAME, group.getName());
					moduleElement.appendChild(groupElement);
					for (Map.Entry<String, Value> valueEntry : group.getValues().entrySet()) {
						if (valueEntry.getValue().getValue() == null) {
							continue;
						}
						Element valueElement = doc.createElement(VALUE);
						valueElement.setAttribute(KEY, valueEntry.getKey());
						valueElement.setTextContent(valueEntry.getValue().getValue());
						groupElement.appendChild(valueElement);
					}
				}
			}
			File file = new File(fileLocation);
			// The absolute file is used because a bare relative name has a null parent. Creating
			// missing folders lets save write to a fresh config path.
			if (file.getAbsoluteFile().getParentFile() != null) {
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Extended output property that sets the indent width to two spaces; INDENT alone does
			// not set the width.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			// The whole file is rewritten from the in-memory tree, so any comments or unknown
			// elements in the old file are lost.
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot save configuration file " + fileLocation, e);
		}
	}

	/**
	 * Named groups in insertion order.
	 */
	public static class Module implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Group order follows first insertion, and save writes groups in this order.
		 */
		private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

		public Module() {
		}

		/**
		 * Copies the other module's groups and values into this one, later values winning; no
		 * Group object is shared with the other module.
		 */
		public synchronized void mergeModule(Module other) {
			// Each getGroups and getValues call locks the other module only briefly while it
			// copies. For example, if this module holds g/a=1 and the other holds g/a=2 and g/b=3,
			// this module ends with g/a=2 and g/b=3, and a keeps its position.
			for (Group group : other.getGroups().values()) {
				addGroup(group.getName());
				for (Map.Entry<String, Value> entry : group.getValues().entrySet()) {
					setValue(group.getName(), entry.getKey(), entry.getValue().getValue());
				}
			}
		}

		public synchronized String[] groupNames() {
			return groups.keySet().toArray(new String[groups.size()]);
		}

		/**
		 * A snapshot copy: callers may add or delete groups while walking it.
		 */
		public synchronized Map<String, Group> getGroups() {
			return new LinkedHashMap<String, Group>(groups);
		}

		public synchronized Group getGroup(String name) {
			return groups.get(name);
		}

		public synchronized Group addGroup(String name) {
			Group group = groups.get(name);
			if (group == null) {
				group = new Group(name);
				groups.put(name, group);
			}
			return group;
		}

		public synchronized void deleteGroup(String name) {
			groups.remove(name);
		}

		public synchronized String getConfigValue(String groupName, String key) {
			Group group = groups.get(groupName);
			// Gives null both for an unknown group and for an unknown key.
			return group == null ? null : group.getConfigValue(key);
		}

		public synchronized void setValue(String groupName, String key, String value) {
			// Creates the group when it is missing. Replacing an existing key keeps its position,
			// since LinkedHashMap.put does not move an existing key.
			addGroup(groupName).setValue(key, value);
		}

		public synchronized void deleteValue(String groupName, String key) {
			Group group = groups.get(groupName);
			if (group != null) {
				group.deleteValue(key);
			}
		}
	}

	/**
	 * Named values in insertion order.
	 */
	public static class Group implements Serializable, Cloneable {

		private static final long serialVersionUID = 1L;

		private String name;

		private Map<String, Value> values = new LinkedHashMap<String, Value>();

		/**
		 * This constructor leaves the name null; groups made through Module.addGroup get their
		 * name from the private constructor.
		 */
		public Group() {
		}

		private Group(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public synchronized String getConfigValue(String key) {
			Value value = values.get(key);
			return value == null ? null : value.getValue();
		}

		public synchronized void setValue(String key, String value) {
			// Value is immutable, so each set stores a new Value object; a null value is stored as
			// well and is only skipped by save and toProperties.
			values.put(key, new Value(value));
		}

		public synchronized void deleteValue(String key) {
			values.remove(key);
		}

		public synchronized String[] valueNames() {
			return values.keySet().toArray(new String[values.size()]);
		}

		public synchronized Map<String, Value> getValues() {
			// The copied map shares Value objects with this group; that is harmless because Value
			// cannot change.
			return new LinkedHashMap<String, Value>(values);
		}

		/**
		 * A fresh copy of the values; null values are left out.
		 */
		public synchronized Properties toProperties() {
			Properties props = new Properties();
			for (Map.Entry<String, Value> entry : values.entrySet()) {
				if (entry.getValue().getValue() != null) {
					props.setProperty(entry.getKey(), entry.getValue().getValue());
				}
			}
			return props;
		}

		@Override
		public synchronized Group clone() {
			// Builds a new map of new Value objects instead of calling super.clone, so the copy
			// never shares its values map with this group.
			Group copy = new Group(name);
			for (Map.Entry<String, Value> entry : values.entrySet()) {
				copy.values.put(entry.getKey(), new Value(entry.getValue().getValue()));
			}
			return copy;
		}
	}

	public static class Value implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Final and never reassigned, which lets snapshots and merges pass Value objects around
		 * without copying them.
		 */
		private final String value;

		private Value(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
