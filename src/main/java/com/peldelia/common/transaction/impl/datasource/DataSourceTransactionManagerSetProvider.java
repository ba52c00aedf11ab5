/*
 * Combines one data-source transaction manager per registered data source into a single manager
 * that begins, commits and rolls back all of them together. afterPropertiesSet must run after
 * configure has been given a non-null group. For each alias it builds a
 * DataSourceTransactionManagerProvider and keeps only the managers that came back non-null,
 * recording each one's list position. The inner set shares the provider's list and map, so it sees
 * managers added after it was constructed. Each thread keeps its own order array, which is
 * reversed after every begin, commit or rollback.
 */
package com.peldelia.common.transaction.impl.datasource;

import com.allavan.common.connection.DataSourceHelper;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.mbean.TxManagerConfigModel;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.common.transaction.IExtendedTransactionManager;
import com.peldelia.ext.common.transaction.ITransactionManagerProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.TransactionStatus;

public class DataSourceTransactionManagerSetProvider implements ITransactionManagerProvider {

	private TxManagerConfigModel.TxManagerConfigGroup configGroup;
	private List<ITransactionManager> txManagerSet = new ArrayList<ITransactionManager>();
	private Map<String, Integer> dsNameIndexes = new HashMap<String, Integer>();
	/**
	 * Built with the same list and map instances that afterPropertiesSet fills later, so the
	 * manager handed out before setup becomes complete once setup finishes.
	 */
	private DataSourceTransactionManagerSet txManager = new DataSourceTransactionManagerSet(txManagerSet, dsNameIndexes);
	
	
	public void configure(TxManagerConfigModel.TxManagerConfigGroup configGroup) {
		if(configGroup != null) {
			this.configGroup = configGroup;
		}
	}

	public void afterPropertiesSet() {
		
		// With no registered names no managers are built, and getStatus on the set will then
		// throw.
		String[] aliasArray = DataSourceHelper.dataSourceNames();
		int length = aliasArray.length;
		for(int i=0; i<length; i++) {
			String alias = aliasArray[i];
			// The single shared config group is changed on every pass, so after the loop it names
			// the last alias.
			configGroup.setDataSourceName(alias);
			DataSourceTransactionManagerProvider provider = new DataSourceTransactionManagerProvider();
			provider.configure(configGroup);
			provider.afterPropertiesSet();
			ITransactionManager manager = provider.getTransactionManager();
			if(manager != null) {
				txManagerSet.add(manager);
				// Stores the manager's position in txManagerSet, which differs from the alias's
				// index in the data source name array once an earlier alias had no data source.
				dsNameIndexes.put(alias, txManagerSet.size() - 1);
			}
		}
	}

	public ITransactionManager getTransactionManager() {
		return this.txManager;
	}
	
	private static class DataSourceTransactionManagerSet implements IExtendedTransactionManager {
		
		private final Logger logger = TraceLoggerFactory.getLogger(DataSourceTransactionManagerSet.class);
		
		private List<ITransactionManager> txManagerSet = null;
		private Map<String, Integer> dsNameIndexes = null;
		/**
		 * Holds, per thread, the order of list positions for the next operation; absent means
		 * ascending order.
		 */
		private ThreadLocal<int[]> txActionSequence = new ThreadLocal<int[]>();
		
		public DataSourceTransactionManagerSet(List<ITransactionManager> txManagerSet,
				Map<String, Integer> dsNameIndexes) {
			this.txManagerSet = txManagerSet;
			this.dsNameIndexes = dsNameIndexes;
		}

		/**
		 * A missing entry yields a fresh ascending array [0..n-1] that is not stored here; reverse
		 * is what stores an array.
		 */
		private int[] getTxActionSequence() {
			int[] sequence = txActionSequence.get();
			if(sequence == null) {
				sequence = new int[txManagerSet.size()];
				for(int i=0; i<sequence.length; i++) {
					sequence[i] = i;
				}
			}
			return sequence;
		}
		
		/**
		 * Example with three managers: begin walks 0,1,2 and stores [2,1,0]; commit then walks
		 * 2,1,0 and stores [0,1,2] again.
		 */
		private void reverse() {
			int[] sequence = getTxActionSequence();
			int[] sequence2 = new int[sequence.length];
			for(int i=0; i<sequence.length; i++) {
				sequence2[i] = sequence[sequence.length-1-i];
			}
			txActionSequence.set(sequence2);
		}

		/**
		 * Every manager is tried even after one fails; the failures are gathered and thrown
		 * together after the order has been reversed.
		 */
		public void begin(int... transactionAttributes) {
			StringBuffer exception = new StringBuffer();
			int[] sequence = getTxActionSequence();
			for(int i=0; i<sequence.length; i++) {
				ITransactionManager txManager = txManagerSet.get(sequence[i]);
				try {
					txManager.begin(transactionAttributes);
				} catch (Throwable e) {
					// The number in the message is the loop position, not the list index, so after
					// a reversal position 0 refers to the last manager.
					exception.append("\nTxManager " + i + " has exception:" + e);
				}
			}
			reverse();
			if(exception.length()>0) {
				throw new RuntimeException(exception.toString());
			}
		}

		public void commit() {
			StringBuffer exception = new StringBuffer();
			int[] sequence = getTxActionSequence();
			for(int i=0; i<sequence.length; i++) {
				ITransactionManager txManager = txManagerSet.get(sequence[i]);
				try {
					txManager.commit();
				} catch (Throwable e) {
					exception.append("\nTxManager " + i + " has exception:" + e);
				}
			}
			reverse();
			if(exception.length()>0) {
				throw new RuntimeException(exception.toString());
			}
		}

		public void rollback() {
			StringBuffer exception = new StringBuffer();
			int[] sequence = getTxActionSequence();
			// Loops over the list size rather than the array length, which are equal while the
			// list is unchanged.
			for(int i=0; i<txManagerSet.size(); i++) {
				ITransactionManager txManager = txManagerSet.get(sequence[i]);
				try {
					txManager.rollback();
				} catch (Throwable e) {
					exception.append("\nTxManager " + i + " has exception:" + e);
				}
			}
			reverse();
			if(exception.length()>0) {
				throw new RuntimeException(exception.toString());
			}
		}

		/**
		 * Reports only the first manager's status and assumes the others are in the same state.
		 */
		public ITransactionManager.Status getStatus() {
			if(txManagerSet.size() == 0) {
				throw new UnsupportedOperationException("cannot get status,because no DataSourceTransactionManager!");
			}
			return txManagerSet.iterator().next().getStatus();
		}

		/**
		 * Walks the list in its stored order, ignoring the per-thread order; the first failure is
		 * rethrown at once and later managers are left unmarked.
		 */
		public void setRollbackOnly() {
			Iterator<ITransactionManager> iter = txManagerSet.iterator();
			while(iter.hasNext()) {
				ITransactionManager txManager = iter.next();
				try {
					txManager.setRollbackOnly();
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * Unknown names give null; a known name's manager must implement
		 * IExtendedTransactionManager, or the cast throws ClassCastException.
		 */
		public TransactionStatus getTransactionStatus(String dsName) {
			Integer index = dsNameIndexes.get(dsName);
			if(index == null) {
				return null;
			} else {
				return ((IExtendedTransactionManager)txManagerSet.get(index)).getTransactionStatus(dsName);
			}
		}
	}

}
