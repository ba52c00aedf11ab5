package com.allavan.infra.connection;

import java.util.List;

/**
 * Holds the synchronizations told of connection, statement and result set events.
 */
public interface ISynchronizationManager {

	/**
	 * One has/get pair per event kind: connection, statement and result set.
	 */
	public boolean hasConnectionSynchronizations();

	public boolean hasStatementSynchronizations();

	public boolean hasResultSetSynchronizations();

	public List<IConnectionSynchronization> getConnectionSynchronizations();

	public List<IStatementSynchronization> getStatementSynchronizations();

	public List<IResultSetSynchronization> getResultSetSynchronizations();
}
