package com.peldelia.ext.common.l7e;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import java.sql.Connection;

/**
 * 许可检查.
 */
public class ImprimaturMgr {

	private static Logger logger = TraceLoggerFactory.getLogger(ImprimaturMgr.class);

	/**
	 * Only static use; no instances.
	 */
	private ImprimaturMgr() {
	}

	/**
	 * Checks the licence of a component used over the given connection. No licence is held, so
	 * every component is refused.
	 * 
	 * @param component the component name, e.g. "db"
	 * @param conn the connection of the component
	 * @return always false
	 */
	public static boolean checkComponent(String component, Connection conn) {
		// Every call logs this warning, so repeated checks repeat it.
		logger.warn("no licence for component '" + component + "'");
		return false;
	}
}
