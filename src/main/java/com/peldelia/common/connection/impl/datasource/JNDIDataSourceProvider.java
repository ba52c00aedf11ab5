/*
 * Finds a DataSource in JNDI by the name that configure stores; configure must run first, since
 * getDataSource looks up that name. A failed lookup becomes an EOSRuntimeException that carries
 * the name.
 */
package com.peldelia.common.connection.impl.datasource;

import com.allavan.common.connection.mbean.DataSourceConfigModel;
import com.allavan.infra.jndi.JndiTemplateFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.common.connection.ExceptionConstant;
import com.peldelia.ext.common.connection.datasource.IDataSourceProvider;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.springframework.jndi.JndiTemplate;

/**
 * Jndi数据源属性提供者
 */
public class JNDIDataSourceProvider implements IDataSourceProvider{
	private String dataSourceName;
	public void configure(DataSourceConfigModel.DataSourceItem dataSourceItem) {
		// The cast means the item must be a JndiDataSourceItem; any other item type fails here
		// with a ClassCastException.
		this.dataSourceName = ((DataSourceConfigModel.JndiDataSourceItem)dataSourceItem).getJndiName();
	}

	public DataSource getDataSource() {
		JndiTemplate jndiTemplate = JndiTemplateFactory.getDefaultJndiTemplate();
		try {
			// The lookup runs on every call and nothing is cached, so each call asks the JNDI
			// context again.
			return (DataSource)jndiTemplate.lookup(dataSourceName, DataSource.class);
		} catch (NamingException e) {
			throw new EOSRuntimeException(ExceptionConstant.CANNOT_FOUND_DATASOURCE_13102001, new Object[] {dataSourceName}, e);
		}
	}

}
