/*
 * Every call throws an EOSRuntimeException with the no-license code and the data source name;
 * UnconfirmedDataSource puts it in place after a failed check.
 */
package com.peldelia.common.connection.impl.datasource.ext;

import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.common.connection.ExceptionConstant;

/**
 * 没有许可的数据源
 */
public class UnlicensedDataSource extends ExceptionDataSource {
	/**
	 * 没有许可的数据源
	 * @param dataSourceName 数据源名称
	 */
	public UnlicensedDataSource(String dataSourceName) {
		super(new EOSRuntimeException(ExceptionConstant.NO_L7E_13102002, dataSourceName));
	}

}
