/*
 * Registers and unregisters the same MBean definitions as its parent, but for the current
 * contribution rather than the whole application. Both overrides pass "CONTRIBUTION:" and the
 * current contribution name. That name goes into each ObjectName, and the registered names are
 * stored under their own key in the shared map. Unloading one contribution therefore leaves
 * application-level MBeans and other contributions untouched.
 */
package com.allavan.common.management.mbean;

import com.allavan.common.config.mbean.IContributionConfigHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

public class ContributionMbeanConfigHandler extends AppMbeanConfigHandler implements IContributionConfigHandler {

	/**
	 * A logger separate from the parent's private one, so these messages carry this class name.
	 */
	private static Logger log = TraceLoggerFactory.getLogger(ContributionMbeanConfigHandler.class);

	/**
	 * 构造一个新的 ContributionMbeanConfigHandler 实例.
	 * 
	 * @param configS
	 */
	public ContributionMbeanConfigHandler(Configuration[] configS) {
		super(configS);
	}

	/**
	 * 构造一个新的 ContributionMbeanConfigHandler 实例.
	 * 
	 * @param fileLocations
	 */
	public ContributionMbeanConfigHandler(String[] fileLocations) {
		super(fileLocations);
	}

	/**
	 * 
	 * @see com.allavan.common.config.mbean.IConfigHandler#toLoad(com.allavan.common.config.mbean.IConfigModel)
	 */
	public void toLoad(MbeanConfigModel model) {
		long begin = System.currentTimeMillis();
		log.debug("ContributionMbeanConfigHandler toLoad begin.");
		doToLoad(CONTRIBUTION_PREFIX, getCurrentContributionName(), model);
		log.debug("ContributionMbeanConfigHandler toLoad end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}

	/**
	 * 
	 * @see com.allavan.common.config.mbean.IConfigHandler#toUnload()
	 */
	public void toUnload() {

		long begin = System.currentTimeMillis();
		log.debug("ContributionMbeanConfigHandler toUnload begin.");
		doToUnload(CONTRIBUTION_PREFIX, getCurrentContributionName());
		log.debug("ContributionMbeanConfigHandler toUnload end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}

}
