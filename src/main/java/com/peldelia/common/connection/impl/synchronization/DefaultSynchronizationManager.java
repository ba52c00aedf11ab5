/*
 * Holds three registries of synchronization callbacks, for connections, statements and result
 * sets, each an ArrayList created in the constructor, plus one flag per registry. Each add method
 * appends to its list and sets the matching flag, and each has method returns that flag, so a
 * caller can test a flag before walking a list. The getters return the list fields themselves
 * rather than copies, so an element added straight through a getter's list leaves its flag false.
 */
package com.peldelia.common.connection.impl.synchronization;

import com.allavan.infra.connection.IConnectionSynchronization;
import com.allavan.infra.connection.IResultSetSynchronization;
import com.allavan.infra.connection.IStatementSynchronization;
import com.allavan.infra.connection.ISynchronizationManager;

import java.util.ArrayList;
import java.util.List;

public class DefaultSynchronizationManager implements ISynchronizationManager {

	private List<IConnectionSynchronization> connectionSynchronizations;
	private List<IStatementSynchronization> statementSynchronizations;
	private List<IResultSetSynchronization> resultSetSynchronizations;

	/**
	 * The flags start false and only the add methods set them. Nothing here clears them, and they
	 * are never recomputed from the list sizes.
	 */
	private boolean hasConnectionSynchronizations;
	private boolean hasStatementSynchronizations;
	private boolean hasResultSetSynchronizations;

	public DefaultSynchronizationManager() {
		connectionSynchronizations = new ArrayList<IConnectionSynchronization>();
		statementSynchronizations = new ArrayList<IStatementSynchronization>();
		resultSetSynchronizations = new ArrayList<IResultSetSynchronization>();
	}

	/**
	 * @return connectionSynchronizations
	 */
	public List<IConnectionSynchronization> getConnectionSynchronizations() {
		return connectionSynchronizations;
	}

	/**
	 * @return resultSetSynchronizations
	 */
	public List<IResultSetSynchronization> getResultSetSynchronizations() {
		return resultSetSynchronizations;
	}

	/**
	 * @return statementSynchronizations
	 */
	public List<IStatementSynchronization> getStatementSynchronizations() {
		return statementSynchronizations;
	}

	public void addConnectionSynchronization(
			IConnectionSynchronization connectionSynchronization) {
		// ArrayList rejects neither duplicates nor null, so a callback added twice sits in the
		// list twice.
		connectionSynchronizations.add(connectionSynchronization);
		hasConnectionSynchronizations = true;
	}

	public void addResultSetSynchronization(
			IResultSetSynchronization resultSetSynchronization) {
		resultSetSynchronizations.add(resultSetSynchronization);
		hasResultSetSynchronizations = true;
	}

	public void addStatementSynchronization(
			IStatementSynchronization statementSynchronization) {
		statementSynchronizations.add(statementSynchronization);
		hasStatementSynchronizations = true;
	}

	public boolean hasConnectionSynchronizations() {
		return hasConnectionSynchronizations;
	}

	public boolean hasResultSetSynchronizations() {
		return hasResultSetSynchronizations;
	}

	public boolean hasStatementSynchronizations() {
		return hasStatementSynchronizations;
	}

}
