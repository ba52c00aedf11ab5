/*
 * Records each connection as a ConnectionStatBean in CacheUtil when it is created and removes it
 * when it is closed, so the entries left in the cache are connections not yet closed. The entry is
 * keyed by data source name and identity-hash id. onCreate and onClose must derive the same name
 * and id from one connection object, or the removal misses. The static helpers getId, getStack and
 * getDataSourceName are shared with the statement and result set synchronizations.
 */
package com.peldelia.common.connection.impl.synchronization;

import com.allavan.common.connection.mbean.ConnectionConfigHandler;
import com.allavan.common.connection.mbean.ConnectionStatBean;
import com.allavan.infra.connection.IConnectionSynchronization;
import com.peldelia.common.connection.impl.CacheUtil;
import com.peldelia.ext.infra.connection.ConnectionWrapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;

/**
 * Keeps each open connection in the monitor cache until it is closed, with the stack of its
 * creation when StackConn is set.
 */
public class UnClosedConnectionSynchronization implements IConnectionSynchronization {

	public void onCreate(Connection connection) {
		String dsName = getDataSourceName(connection);
		ConnectionStatBean statBean = new ConnectionStatBean();
		statBean.setId(getId(connection));
		statBean.setDataSourceName(dsName);
		if (ConnectionConfigHandler.getConnectionConfigModel().isStackConn()) {
			// getStack builds a Throwable inside this call, so the trace holds getStack and
			// onCreate on top, followed by the code that opened the connection.
			statBean.setStackTrack(getStack());
		}
		CacheUtil.addConnection(statBean);
		CacheUtil.calculateMaxConnectCount(dsName);
	}

	public void onClose(Connection connection) {
		CacheUtil.removeConnection(getDataSourceName(connection), getId(connection));
	}

	public void onException(Connection connection, Exception exception) {
	}

	/**
	 * The id is the identity hash code as a string, so a connection whose identity hash is
	 * 12345678 gets "12345678". It does not depend on the driver's equals or hashCode, but two
	 * live objects may share an identity hash.
	 */
	static String getId(Object jdbcObject) {
		return String.valueOf(System.identityHashCode(jdbcObject));
	}

	static String getStack() {
		StringWriter writer = new StringWriter();
		new Throwable().printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Only a ConnectionWrapper knows its data source. Any other connection, or null, gives null,
	 * and that null is passed on to CacheUtil as the name.
	 */
	static String getDataSourceName(Connection connection) {
		if (connection instanceof ConnectionWrapper) {
			return ((ConnectionWrapper) connection).getDataSourceName();
		}
		return null;
	}
}
