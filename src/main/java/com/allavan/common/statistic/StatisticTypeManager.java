/*
 * Holds the registry of statistic types as a map from type name to StatisticTypeModel, reached
 * through one static instance. The configuration handler supplies the whole map through initTypes,
 * which replaces any earlier map rather than merging with it. Queries read from this map. The
 * open, close and queue-length setters change the models in place and then call saveToUserConfig,
 * which does nothing. getAllTypes puts the four built-in types first, and getOpenTypeCount counts
 * over that list.
 */
package com.allavan.common.statistic;

import com.allavan.common.statistic.exception.UnknowStatisticTypeException;
import com.peldelia.common.statistic.impl.IConst;
import com.peldelia.ext.common.statistic.ExceptionConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatisticTypeManager {

	/**
	 * Starts empty; until initTypes or setTypes runs, every lookup reports unregistered, closed or
	 * length 0.
	 */
	private Map<String,StatisticTypeModel> types = new HashMap<String,StatisticTypeModel>();
	
	private static StatisticTypeManager typeManager = new StatisticTypeManager();
	
	private StatisticTypeManager(){
		
	}
	
	public boolean isEnabledPageFlow(){
		return isOpen("Pageflow");
	}
	
	public boolean isEnabledBizflow(){
		return isOpen("Bizflow");
	}
	
	public boolean isEnabledService(){
		return isOpen("Service");
	}
	
	public boolean isEnabledSQL(){
		return isOpen("Sql");
	}
	
	public boolean isOpen(String typeName){
		boolean result = false;
		if(types.containsKey(typeName)){
			StatisticTypeModel typeModel = types.get(typeName);
			// HashMap allows a key mapped to null; such a type reads as closed.
			if(typeModel!=null){
				result = typeModel.isOpen();
			}
		}
		return result;
	}
	
	/**
	 * 设置全部队列的长度
	 * @param len 0-1000之间的整数，在0-1000之间的整数内不是有效值，那么长度使用默认值50
	 */
	public void setQueueLength(int len){
		// A non-positive or over-maximum length, e.g. 0 or -5, becomes
		// IConst.STATISTIC_DEFAULT_QUEUE_LENGTH, and that one length is then applied to every
		// registered type.
		if(len<=0||len>IConst.STATISTIC_DEFAULT_QUEUE_MAX_LENGTH){
			len = IConst.STATISTIC_DEFAULT_QUEUE_LENGTH;
		}
		Iterator<String> it = types.keySet().iterator();
		while(it.hasNext()){
			String name = it.next();
			StatisticTypeModel typeModel = types.get(name);
			typeModel.setQueueLength(len);
		}
		saveToUserConfig();
	}
	
	/**
	 * 设置名为typeName的队列长度
	 * @param typeName 待设置长度的队列名称
	 * @param len   0-1000之间的整数，在0-1000之间的整数内不是有效值，那么长度使用默认值50
	 */
	public void setQueueLength(String typeName, int len){
		if(len<=0||len>IConst.STATISTIC_DEFAULT_QUEUE_MAX_LENGTH){
			len = IConst.STATISTIC_DEFAULT_QUEUE_LENGTH;
		}
		// An unregistered name is ignored silently, unlike open and close, which throw.
		if(types.containsKey(typeName)){
			types.get(typeName).setQueueLength(len);
			saveToUserConfig();
		}
	}
	
	/**
	 * 获取名称为typeName的数据队列的长度
	 * @param typeName
	 * @return
	 */
	public int getQueueLength(String typeName){
		if(types.containsKey(typeName)){
			return types.get(typeName).getQueueLength();
		}else{
			// 0 is also the answer for an unregistered name.
			return 0;
		}
	}
	
	/**
	 * 检查统计类型是否已经被注册
	 * @param typeName
	 * @return
	 */
	public boolean hasRegistered(String typeName){
		boolean result = false;
		if(typeName==null) return false;
		if(types.containsKey(typeName)){
			result = true;
		}
		return result;
	}
	
	/**
	 * 统计当前处于打开状态的统计类型数量
	 * @return
	 */
	public int getOpenTypeCount(){
		int result = 0;
		List<StatisticTypeModel> list = getAllTypes();
		for (StatisticTypeModel typeModel : list) {
			if(typeModel!=null&&typeModel.isOpen()){
				result++;
			}
		}
		return result;
	}
	
	/**
	 * 返回所有统计类型的列表
	 * 此列表中的内容只是统计类型的当前设置，不代表目前的统计运行信息
	 * @return
	 */
	public List<StatisticTypeModel> getAllTypes(){
		List<StatisticTypeModel> result = new ArrayList<StatisticTypeModel>();
		
		// The four built-ins are always added first in this order; a missing one yields a null
		// entry, which is why getOpenTypeCount checks for null.
		result.add(types.get("Bizflow"));
		result.add(types.get("Pageflow"));
		result.add(types.get("Sql"));
		result.add(types.get("Service"));
		
		Iterator<String> it = types.keySet().iterator();
		while(it.hasNext()){
			String name = it.next();
			if("Bizflow".equals(name)||
			   "Pageflow".equals(name)||
			   "Sql".equals(name)||
			   "Service".equals(name)){
				// Skipping the built-ins keeps them from appearing twice; the other types follow
				// in HashMap iteration order, which is unspecified.
				continue;
			}else{
				result.add(types.get(name));
			}
		}
		return result;
	}
	
	/**
	 * 启动全部的统计类型
	 */
	public void open(){		
		Iterator<String> it = types.keySet().iterator();
		while(it.hasNext()){
			String name = it.next();
			StatisticTypeModel typeModel = types.get(name);
			// A key mapped to null throws NullPointerException here, whereas isOpen treats it as
			// closed.
			typeModel.open();
		}
		saveToUserConfig();
	}
	
	/**
	 * 启动名为「typeName」的统计类型
	 * @param typeName
	 * @throws UnknowStatisticTypeException
	 */
	public void open(String typeName) throws UnknowStatisticTypeException{
		if(types.containsKey(typeName)){
			types.get(typeName).open();
			saveToUserConfig();
		}else{
			// The type name is passed twice as message parameters; open and close use different
			// error codes, so the failing operation can be told apart.
			throw new UnknowStatisticTypeException(ExceptionConstant.UnknowStatisticType_20000000, new Object[] { typeName , typeName});
		}
	}
	
	/**
	 * 关闭全部的统计类型
	 */
	public void close(){
		Iterator<String> it = types.keySet().iterator();
		while(it.hasNext()){
			String name = it.next();
			StatisticTypeModel typeModel = types.get(name);
			typeModel.close();
		}
		saveToUserConfig();
	}
	
	/**
	 * 关闭名为「typeName」的统计类型
	 * @param typeName
	 * @throws UnknowStatisticTypeException
	 */
	public void close(String typeName) throws UnknowStatisticTypeException{
		if(types.containsKey(typeName)){
			types.get(typeName).close();
			saveToUserConfig();
		}else{
			throw new UnknowStatisticTypeException(ExceptionConstant.UnknowStatisticType_20000001, new Object[] { typeName , typeName});
		}
	}
	
	/**
	 * 空实现，当前不做任何同步
	 */
	private void saveToUserConfig(){
	}

	public void initTypes(Map<String,StatisticTypeModel> types) {
		// Stores the caller's map reference itself, so later changes the caller makes to that map
		// are seen here.
		this.types = types;
	}
	
	public static StatisticTypeManager getInstance(){
		// The field is set at class load and never cleared in this class, so this branch does not
		// run in the shown code.
		if(typeManager==null){
			typeManager =new StatisticTypeManager();
		}
		return typeManager;
	}

	public Map<String, StatisticTypeModel> getTypes() {
		return types;
	}

	public void setTypes(Map<String, StatisticTypeModel> types) {
		this.types = types;
	}

}
