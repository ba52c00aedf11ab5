package com.peldelia.common.connection.impl;

import com.allavan.infra.connection.ISynchronizationManager;
import com.peldelia.common.connection.impl.synchronization.DefaultSynchronizationManager;

/**
 * 数据库操作同步管理工具类。
 */
public class SynchronizationManagers {

	private static volatile ISynchronizationManager manager;
	
	private SynchronizationManagers() {
	}
	
	/**
	 * 得到同步管理（连接，语句，resultset的关闭）操作同步管理实例。
	 * @return 同步管理（连接，语句，resultset的关闭）实例。
	 */
	public static synchronized ISynchronizationManager getSynchronizationManager(){
		// Created lazily on first use; synchronized so that concurrent first calls share one.
		if(manager == null){
			manager = new DefaultSynchronizationManager();
		}
		return manager;
	}
	
	/**
	 * 设置同步管理（连接，语句，resultset的关闭）操作同步管理实例。
	 * @param manager 同步管理（连接，语句，resultset的关闭）操作同步管理实例。
	 */
	public static void setSynchronizationManager(ISynchronizationManager manager){
		SynchronizationManagers.manager = manager;
	}
	
	/**
	 * 判断管理器中是否有同步实例。
	 * @return 当同步管理中没有同步实例时返回false，否组返回true。
	 */
	public static boolean isHasSynchronization(){
		// Without a manager no synchronizations have been registered, so this never forces one to
		// be created.
		if(manager == null){
			return false;
		}else{
			if(manager.hasConnectionSynchronizations() || manager.hasResultSetSynchronizations() ||
					manager.hasStatementSynchronizations()){
				return true;
			}
		}
		return false;
	}
}
