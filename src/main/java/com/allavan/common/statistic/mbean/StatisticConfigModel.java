/*
 * Serializable holder of StatisticTypeModel objects in a LinkedHashMap keyed by type name.
 */
package com.allavan.common.statistic.mbean;

import com.allavan.common.config.mbean.IConfigModel;
import com.allavan.common.statistic.StatisticTypeModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistic configuration: the statistic types keyed by name, in configuration order.
 */
public class StatisticConfigModel implements IConfigModel {

	private static final long serialVersionUID = 1L;

	private Map<String, StatisticTypeModel> types = new LinkedHashMap<String, StatisticTypeModel>();

	public void addType(StatisticTypeModel type) {
		// A type whose name is already present replaces the earlier one and keeps its original
		// position.
		types.put(type.getName(), type);
	}

	public Map<String, StatisticTypeModel> getTypes() {
		return types;
	}
}
