package com.peldelia.common.schedule.impl.taskstore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.slf4j.Logger;

/**
 * Delegate for Sybase: blobs are read as byte arrays.
 */
public class SybaseDelegate extends StdJDBCDelegate {

	public SybaseDelegate(Logger logger, String tablePrefix, String instanceId) {
		super(logger, tablePrefix, instanceId);
	}

	public SybaseDelegate(Logger logger, String tablePrefix, String instanceId, Boolean useProperties) {
		super(logger, tablePrefix, instanceId, useProperties);
	}

	@Override
	protected Object getObjectFromBlob(ResultSet rs, String colName) throws ClassNotFoundException, IOException, SQLException {
		byte[] bytes = rs.getBytes(colName);
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	@Override
	protected Object getJobDetailFromBlob(ResultSet rs, String colName) throws ClassNotFoundException, IOException, SQLException {
		if (canUseProperties()) {
			byte[] bytes = rs.getBytes(colName);
			return bytes == null ? null : new ByteArrayInputStream(bytes);
		}
		return getObjectFromBlob(rs, colName);
	}
}
