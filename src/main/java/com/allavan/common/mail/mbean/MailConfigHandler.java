/*
 * Moves mail settings (host, port, user name, password) between the "Default" group of the first
 * configuration module, a MailConfigModel and the static EmailCache. toModel parses the settings,
 * and toModule writes them back with empty strings for missing values. toLoad copies the values
 * that are set into EmailCache, while toUnload only logs and leaves EmailCache as it was.
 */
package com.allavan.common.mail.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.mail.impl.EmailCache;

/**
 * Mail系统的ConfigHandler.
 */
public class MailConfigHandler extends AbstractConfigurationHandler<MailConfigModel> {

	private static Logger log = TraceLoggerFactory.getLogger(MailConfigHandler.class);

	public MailConfigHandler(Configuration[] configS) {
		super(configS);
	}

	public MailConfigHandler(String[] fileLocations) {
		super(fileLocations);
	}


	public MailConfigModel toModel(Configuration.Module[] modules) {

		long begin = System.currentTimeMillis();
		log.debug("MailConfigHandler toModel begin.");

		MailConfigModel model = new MailConfigModel();

		model.setHost(modules[0].getConfigValue("Default", "Host"));
		// Port is parsed only when it is non-blank, after trimming, so " 25 " gives 25. A value
		// like "abc" throws NumberFormatException; it is logged as a warning and the model's port
		// is left unset, and the rest of the load goes on.
		String port = modules[0].getConfigValue("Default", "Port");

		if(port!=null && port.trim().length()>0){
			try{
				model.setPort(Integer.parseInt(port.trim()));
			}catch (Exception e) {
				log.warn("[port={0}] parseInt error.", new Object[] { port }, e);
			}
		}
		model.setUsername(modules[0].getConfigValue("Default", "UserName"));
		model.setPassword(modules[0].getConfigValue("Default", "Password"));
		log.debug("MailConfigHandler toModel end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });

		return model;

	}

	public void toModule(MailConfigModel model, Configuration.Module[] modules) {

		long begin = System.currentTimeMillis();
		log.debug("MailConfigHandler toModule begin.");

		if (model != null) {
			modules[0].setValue("Default", "Host", model.getHost());

			int port = model.getPort();
			// Port 0 stands for "no port" and is written as an empty string, as are a null user
			// name and password, so the entry is cleared rather than keeping an older value. The
			// host is written as given, even when null.
			if(port != 0){
				modules[0].setValue("Default", "Port", String.valueOf(port));
			}
			else{
				modules[0].setValue("Default", "Port", "");
			}

			if(model.getUsername()!=null){
				modules[0].setValue("Default", "UserName", model.getUsername());	
			}else{
				modules[0].setValue("Default", "UserName", "");	
			}
			if(model.getPassword()!=null){
				modules[0].setValue("Default", "Password", model.getPassword());	
			}else{
				modules[0].setValue("Default", "Password", "");	
			}
			

		}

		log.debug("MailConfigHandler toModule end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}


	public void toLoad(MailConfigModel model) {

		long begin = System.currentTimeMillis();
		log.debug("MailConfigHandler toLoad begin.");

		if (model != null) {
			EmailCache.setHostName(model.getHost());
			// Port 0 and null credentials are skipped, so EmailCache keeps its earlier values for
			// them; the host is always replaced, null included.
			if(model.getPort() != 0){
				EmailCache.setPort(model.getPort());
			}
			if(model.getUsername() != null){
				EmailCache.setUser(model.getUsername());
			}
			if(model.getPassword() != null){
				EmailCache.setPassword(model.getPassword());
			}
		}

		log.debug("MailConfigHandler toLoad end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}


	public void toUnload() {

		long begin = System.currentTimeMillis();
		log.debug("MailConfigHandler toUnload begin.");
		log.debug("MailConfigHandler toUnload end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}
}
