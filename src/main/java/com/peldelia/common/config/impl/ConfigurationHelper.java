package com.peldelia.common.config.impl;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.common.config.mbean.IContributionConfigHandler;
import com.allavan.common.management.mbean.AppMbeanConfigHandler;
import com.allavan.common.management.mbean.ContributionMbeanConfigHandler;
import com.allavan.common.management.mbean.MbeanConfigModel;
import com.allavan.common.management.mbean.MbeanConfigModel.MbeanModel;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the config handlers of a kind of configuration through a lifecycle step: the kind's Mbean
 * handler first (it registers the MBeans of the Mbean module), then each handler declared there
 * as a Config MBean over this configuration (Type config, ConfigFileType config); unload runs
 * them in reverse. Kinds: {@link #APP} (the application config, AppMbeanConfigHandler) and
 * {@link #CONTRIBUTION} (a contribution's config, ContributionMbeanConfigHandler and declared
 * IContributionConfigHandler classes). A failing handler is logged and the others go on.
 */
public class ConfigurationHelper {

	private static Logger log = TraceLoggerFactory.getLogger(ConfigurationHelper.class);

	/** Kind of the application configuration. */
	public static final String APP = "app";

	/** Kind of a contribution's configuration. */
	public static final String CONTRIBUTION = "contribution";

	/**
	 * Startup: doLoad then start, for each handler.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void initLoad(Configuration[] configs, String type) {
		for (AbstractConfigurationHandler handler : handlers(configs, type)) {
			try {
				// The configuration is loaded again for each step, so start sees the current file
				// content.
				handler.start(handler.doLoad());
			} catch (Throwable e) {
				log.error("[handler={0},type={1}] load error!", new Object[] { handler.getClass().getName(), type }, e);
			}
		}
	}

	/**
	 * Change: doLoad then doApply, for each handler.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void reloadAndApply(Configuration[] configs, String type) {
		for (AbstractConfigurationHandler handler : handlers(configs, type)) {
			try {
				handler.doApply(handler.doLoad());
			} catch (Throwable e) {
				log.error("[handler={0},type={1}] apply error!", new Object[] { handler.getClass().getName(), type }, e);
			}
		}
	}

	/**
	 * Stop: doLoad then stop, for each handler in reverse order.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void unLoad(Configuration[] configs, String type) {
		List<AbstractConfigurationHandler<?>> handlers = handlers(configs, type);
		// Reversing puts the Mbean handler last, so the MBeans it registered are stopped after the
		// handlers declared over them.
		Collections.reverse(handlers);
		for (AbstractConfigurationHandler handler : handlers) {
			try {
				handler.stop(handler.doLoad());
			} catch (Throwable e) {
				log.error("[handler={0},type={1}] unload error!", new Object[] { handler.getClass().getName(), type }, e);
			}
		}
	}

	/**
	 * The list is built anew on every call, so initLoad and unLoad work on different handler
	 * instances, and the Mbean module is loaded once here and again by each lifecycle step.
	 */
	private static List<AbstractConfigurationHandler<?>> handlers(Configuration[] configs, String type) {
		List<AbstractConfigurationHandler<?>> handlers = new ArrayList<AbstractConfigurationHandler<?>>();
		boolean contribution = CONTRIBUTION.equals(type);
		// Any kind other than CONTRIBUTION, including null, is treated as the application config.
		AppMbeanConfigHandler mbeanHandler = contribution ? new ContributionMbeanConfigHandler(configs) : new AppMbeanConfigHandler(configs);
		handlers.add(mbeanHandler);
		MbeanConfigModel model = mbeanHandler.doLoad();
		for (String mbeanName : model.mbeanKeySet()) {
			MbeanModel mbean = model.getMbeanModel(mbeanName);
			String mbeanType = mbean.getMbeanType();
			// A declared MBean becomes a handler only if its type contains "config" in any case
			// and ConfigFileType equals "config" exactly, e.g. type "AppConfig" with
			// ConfigFileType "config" passes, "Config" does not.
			if (mbeanType == null || mbeanType.toLowerCase().indexOf("config") == -1 || !"config".equals(mbean.get("ConfigFileType"))) {
				continue;
			}
			try {
				Class<?> clazz = Class.forName(mbean.get("Handler"));
				// Any AppMbeanConfigHandler subclass is skipped because the Mbean handler is
				// already first in the list, and contribution kinds accept only
				// IContributionConfigHandler classes.
				if (!AbstractConfigurationHandler.class.isAssignableFrom(clazz) || AppMbeanConfigHandler.class.isAssignableFrom(clazz)
						|| (contribution && !IContributionConfigHandler.class.isAssignableFrom(clazz))) {
					continue;
				}
				// Declared handler classes need a public constructor taking Configuration[], as
				// all handlers get the same configs.
				handlers.add((AbstractConfigurationHandler<?>) clazz.getConstructor(Configuration[].class).newInstance(new Object[] { configs }));
			} catch (Throwable e) {
				// A class that cannot be found or built is logged and left out, and the remaining
				// MBeans are still tried.
				log.error("[mbeanName={0},handler={1}] cannot create handler!", new Object[] { mbeanName, mbean.get("Handler") }, e);
			}
		}
		return handlers;
	}
}
