package com.allavan.data.datacontext;

import com.allavan.runtime.resource.ContributionMetaData;

/**
 * The data contexts of the current thread: one manager per thread, cleared by {@link #reset()}.
 */
public class DataContextManager {

	/**
	 * Each thread builds its own manager on its first call to current. The private constructor
	 * makes this the only way to get one.
	 */
	private static final ThreadLocal<DataContextManager> CURRENT = new ThreadLocal<DataContextManager>() {
		protected DataContextManager initialValue() {
			return new DataContextManager();
		}
	};

	private ContextStack contextStack = new ContextStack();

	private IMUODataContext muoDataContext;

	private ContributionMetaData contributionMetaData;

	private DataContextManager() {
	}

	/**
	 * @return the manager of the current thread, never null
	 */
	public static DataContextManager current() {
		return CURRENT.get();
	}

	public ContextStack getContextStack() {
		return contextStack;
	}

	public IMUODataContext getMUODataContext() {
		return muoDataContext;
	}

	public void setMUODataContext(IMUODataContext muoDataContext) {
		this.muoDataContext = muoDataContext;
	}

	/**
	 * @return the contribution the thread works for, null if none
	 */
	public ContributionMetaData getContributionMetaData() {
		return contributionMetaData;
	}

	public void setContributionMetaData(ContributionMetaData contributionMetaData) {
		this.contributionMetaData = contributionMetaData;
	}

	/**
	 * @return the session of the current request; this back end has no web sessions, so null
	 */
	public ISessionMap getSessionCtx() {
		return null;
	}

	/**
	 * Clears every context of the thread (pooled threads are reused).
	 */
	public void reset() {
		// A new stack rather than a cleared one, so anyone still holding the old stack keeps it
		// unchanged, and the next request gets a new unique id.
		contextStack = new ContextStack();
		muoDataContext = null;
		contributionMetaData = null;
	}
}
