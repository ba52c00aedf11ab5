/*
 * Static facade over the statistic subsystem that keeps the per-type open flags in the
 * StatisticTypeManager singleton in step with the collection switch in StatisticControl2. The open
 * and close methods first change type state, then count the open types to decide whether to turn
 * that switch on or off. Pushing, popping, querying and clearing pass straight to
 * StatisticControl2.
 */
package com.allavan.common.statistic;

import com.allavan.common.statistic.exception.UnknowStatisticTypeException;
import com.peldelia.ext.common.statistic.StatisticControl2;

import java.util.List;

public class StatisticManager {
	
	/**
	 * 向统计采集句柄中加入新的统计信息数据
	 * @param message
	 */
	public static void push(StatisticMessage message) {
		StatisticControl2.push(message);
	}
	
	public static void pop() {
	    StatisticControl2.pop();
	}
	
	/**
	 * 打开全部的统计信息类型
	 */
	public static void open(){
		StatisticTypeManager.getInstance().open();
		// Collection is enabled only when at least one type ends up open; with no registered types
		// the count is 0 and the switch is left as it was.
		if(StatisticTypeManager.getInstance().getOpenTypeCount()>0){
			StatisticControl2.openStatistic();
		}
	}
	
	/**
	 * 打开指定名称的统计信息
	 * @param typeName
	 * @throws UnknowStatisticTypeException
	 */
	public static void open(String typeName) throws UnknowStatisticTypeException{
		StatisticTypeManager.getInstance().open(typeName);
		// An unknown name throws before this point, so the switch is touched only after a
		// successful open.
		if(StatisticTypeManager.getInstance().getOpenTypeCount()>0){
			StatisticControl2.openStatistic();
		}
	}
	
	/**
	 * 关闭全部的统计信息类型
	 */
	public static void close(){
		StatisticTypeManager.getInstance().close();
		// After every type is closed the count is 0, so this call always leaves collection
		// disabled.
		if(StatisticTypeManager.getInstance().getOpenTypeCount()==0){
			StatisticControl2.closeStatistic();
		}
	}
	
	/**
	 * 关闭指定名称的统计信息
	 * @param typeName
	 * @throws UnknowStatisticTypeException
	 */
	public static void close(String typeName) throws UnknowStatisticTypeException{
		StatisticTypeManager.getInstance().close(typeName);
		// Closing one type keeps collection running while another is still open, e.g. closing Sql
		// while Service stays open.
		if(StatisticTypeManager.getInstance().getOpenTypeCount()==0){
			StatisticControl2.closeStatistic();
		}
	}
	
	/**
	 * 设置全部队列的长度
	 * @param len 0-1000之间的整数，在0-1000之间的整数内不是有效值，那么长度使用默认值50
	 */
	public static void setQueueLength(int len){
		// Out-of-range lengths are replaced by the default inside StatisticTypeManager, not here.
		StatisticTypeManager.getInstance().setQueueLength(len);
	}
	
	/**
	 * 设置名为typeName的队列长度
	 * @param typeName 待设置长度的队列名称
	 * @param len   0-1000之间的整数，在0-1000之间的整数内不是有效值，那么长度使用默认值50
	 */
	public static void setQueueLength(String typeName,int len){
		StatisticTypeManager.getInstance().setQueueLength(typeName,len);
	}
	
	/**
	 * 获取名称为typeName的数据队列的长度
	 * @param typeName
	 * @return
	 */
	public static int getQueueLength(String typeName){
		return StatisticTypeManager.getInstance().getQueueLength(typeName);
	}
	
	/**
	 * 按照执行时间倒序返回前typeName所代表的数据队列的数据
	 * @param typeName
	 * @return 执行时间倒序的数据列表
	 */
	public static List<StatisticMessage> getRunTime(String typeName){
		return StatisticControl2.getRunTime(typeName);
	}
	
	/**
	 * 按照执行次数倒序返回前typeName所代表的数据队列的数据
	 * @param typeName
	 * @return 执行次数倒序的数据列表
	 */
	public static List<StatisticMessage> getRunCount(String typeName){
		return StatisticControl2.getRunCount(typeName);
	}
	
	/**
	 * 返回正在执行的典型列表
	 * @param typeName
	 * @return
	 */
	public static List<StatisticMessage> getRunningObjects(String typeName){
		return StatisticControl2.getRunningObjects(typeName);
	}
	
	/**
	 * 清空统计数据
	 */
	public static void clear(){
		StatisticControl2.clear();
	}
	
	/**
	 * 清除指定类型的统计数据
	 */
	public static void clear(String typeName){
		StatisticControl2.clear(typeName);
	}

}
