// Stand-in for the data-access module's mapping helper (not part of this code): reads the plain
// subset of Hibernate mapping files the project ships (class/table, id, composite-id/key-property,
// property with column, type, length, precision, scale, not-null) and drops their tables.
package com.peldelia.ext.das.entity;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HBMHelper {

	/**
	 * Drops the tables of the mapping files, last mapped first.
	 */
	public static void dropTables(URL[] hbmFiles, Connection conn) throws Exception {
		List<Table> tables = readTables(hbmFiles);
		Statement stmt = conn.createStatement();
		try {
			for (int i = tables.size() - 1; i >= 0; i--) {
				stmt.executeUpdate("DROP TABLE " + tables.get(i).name);
			}
		} finally {
			stmt.close();
		}
		if (!conn.getAutoCommit()) {
			conn.commit();
		}
	}

	/**
	 * The tables of the mapping files, in the order they are mapped.
	 */
	public static List<Table> readTables(URL[] hbmFiles) throws Exception {
		List<Table> tables = new ArrayList<Table>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		for (URL url : hbmFiles) {
			Document doc;
			InputStream in = url.openStream();
			try {
				doc = factory.newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			NodeList classes = doc.getElementsByTagName("class");
			for (int i = 0; i < classes.getLength(); i++) {
				Element clazz = (Element) classes.item(i);
				Table table = new Table(clazz.getAttribute("table"));
				readColumns(clazz, table);
				tables.add(table);
			}
		}
		return tables;
	}

	private static void readColumns(Element parent, Table table) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element e = (Element) node;
			String tag = e.getTagName();
			if (tag.equals("composite-id")) {
				readColumns(e, table);
			} else if (tag.equals("id") || tag.equals("key-property") || tag.equals("property")) {
				Column column = new Column();
				column.name = e.hasAttribute("column") ? e.getAttribute("column") : e.getAttribute("name");
				column.type = e.getAttribute("type");
				column.length = e.getAttribute("length");
				column.precision = e.getAttribute("precision");
				column.scale = e.getAttribute("scale");
				column.key = !tag.equals("property");
				column.notNull = column.key || "true".equals(e.getAttribute("not-null"));
				table.columns.add(column);
			}
		}
	}

	public static class Table {
		public final String name;

		public final List<Column> columns = new ArrayList<Column>();

		Table(String name) {
			this.name = name;
		}
	}

	public static class Column {
		public String name;

		public String type;

		public String length;

		public String precision;

		public String scale;

		public boolean key;

		public boolean notNull;
	}
}
