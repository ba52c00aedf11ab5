// Stand-in for the data-access module's table creation (not part of this code): creates the
// tables of plain Hibernate mapping files, typed for the connected database, then runs an SQL
// file of ';'-separated statements.
package com.allavan.das.entity;

import com.peldelia.ext.das.entity.HBMHelper;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DASManager {

	/**
	 * @param hbmFiles the mapping files
	 * @param conn where to create them; committed at the end unless in auto-commit mode
	 * @param flag given by callers, not used here
	 * @param initSqlPath a file of statements to run after creation, may be null
	 */
	public static void createTables(URL[] hbmFiles, Connection conn, boolean flag, String initSqlPath) throws Exception {
		String product = conn.getMetaData().getDatabaseProductName().toLowerCase();
		List<String> sqls = new ArrayList<String>();
		for (HBMHelper.Table table : HBMHelper.readTables(hbmFiles)) {
			sqls.add(createTableSql(table, product));
		}
		if (initSqlPath != null) {
			String text = new String(Files.readAllBytes(new File(initSqlPath).toPath()), StandardCharsets.UTF_8);
			for (String sql : text.split(";")) {
				if (sql.trim().length() > 0) {
					sqls.add(sql.trim());
				}
			}
		}
		Statement stmt = conn.createStatement();
		try {
			for (String sql : sqls) {
				stmt.executeUpdate(sql);
			}
		} finally {
			stmt.close();
		}
		if (!conn.getAutoCommit()) {
			conn.commit();
		}
	}

	private static String createTableSql(HBMHelper.Table table, String product) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.name).append(" (");
		List<String> keys = new ArrayList<String>();
		for (HBMHelper.Column column : table.columns) {
			sql.append(column.name).append(' ').append(sqlType(column, product));
			if (column.notNull) {
				sql.append(" NOT NULL");
			}
			sql.append(", ");
			if (column.key) {
				keys.add(column.name);
			}
		}
		sql.append("PRIMARY KEY (").append(String.join(", ", keys)).append("))");
		return sql.toString();
	}

	/**
	 * Hibernate type names as column types of MySQL/MariaDB, Oracle, SQL Server/Sybase, or
	 * standard SQL for any other database.
	 */
	private static String sqlType(HBMHelper.Column column, String product) {
		boolean oracle = product.contains("oracle");
		boolean mssql = product.contains("sql server") || product.contains("adaptive server");
		boolean mysql = product.contains("mysql") || product.contains("mariadb");
		String type = column.type;
		if ("string".equals(type)) {
			return (oracle ? "VARCHAR2(" : "VARCHAR(") + (column.length.length() > 0 ? column.length : "255") + ")";
		} else if ("long".equals(type)) {
			return oracle ? "NUMBER(19)" : "BIGINT";
		} else if ("integer".equals(type)) {
			return oracle ? "NUMBER(10)" : "INTEGER";
		} else if ("boolean".equals(type)) {
			return oracle ? "NUMBER(1)" : "SMALLINT";
		} else if ("big_decimal".equals(type)) {
			String precision = column.precision.length() > 0 ? column.precision : "19";
			String scale = column.scale.length() > 0 ? column.scale : "0";
			return (oracle ? "NUMBER(" : "DECIMAL(") + precision + "," + scale + ")";
		} else if ("timestamp".equals(type)) {
			return (mysql || mssql) ? "DATETIME" : "TIMESTAMP";
		} else if ("blob".equals(type)) {
			return mssql ? "IMAGE" : "BLOB";
		}
		throw new IllegalArgumentException("Unsupported type " + type + " of column " + column.name);
	}
}
