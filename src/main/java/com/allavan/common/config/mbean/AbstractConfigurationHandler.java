package com.allavan.common.config.mbean;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every config handler. The handler class names the module it reads in each of its
 * configurations (AppCacheConfigHandler: "Cache", EnvironmentConfigHandler: "System", ...).
 * Lifecycle: start = doLoad then start; change = doLoad then doApply; save = doSave (then doApply);
 * stop = doLoad then stop.
 */
public abstract class AbstractConfigurationHandler<M extends IConfigModel> implements IConfigHandler<M> {

	/** Module names that do not follow the class name. */
	private static final Map<String, String> MODULE_NAMES = new HashMap<String, String>();
	static {
		// This makes EnvironmentConfigHandler read module "System" rather than "Environment".
		MODULE_NAMES.put("Environment", "System");
	}

	protected Configuration[] _configs;

	private final String moduleName;

	protected AbstractConfigurationHandler(Configuration[] configs) {
		this(configs, null);
	}

	protected AbstractConfigurationHandler(String[] fileLocations) {
		this(fileLocations, null);
	}

	protected AbstractConfigurationHandler(Configuration[] configs, Class<?> handlerClass) {
		_configs = configs;
		// A given handlerClass lets a subclass use another handler's module name. Null falls back
		// to the runtime class.
		moduleName = toModuleName(handlerClass == null ? getClass() : handlerClass);
	}

	protected AbstractConfigurationHandler(String[] fileLocations, Class<?> handlerClass) {
		this(toConfigurations(fileLocations), handlerClass);
	}

	private static Configuration[] toConfigurations(String[] fileLocations) {
		// Index order follows fileLocations. Index 0 is the configuration used by getConfigDirPath
		// and getCurrentContributionName.
		Configuration[] configs = new Configuration[fileLocations.length];
		for (int i = 0; i < fileLocations.length; i++) {
			configs[i] = Configuration.initConfiguration(fileLocations[i]);
		}
		return configs;
	}

	/**
	 * Simple class name less a leading "App"/"Contribution" and the trailing "ConfigHandler".
	 */
	private static String toModuleName(Class<?> handlerClass) {
		String name = handlerClass.getSimpleName();
		if (name.endsWith("ConfigHandler")) {
			// The suffix is stripped before the prefix. For example, "AppCacheConfigHandler"
			// becomes "AppCache" and then "Cache", and "ContributionEnvironmentConfigHandler" ends
			// as "Environment" and is mapped to "System". A name without either prefix, such as
			// "FooConfigHandler", gives "Foo".
			name = name.substring(0, name.length() - "ConfigHandler".length());
		}
		if (name.startsWith("App")) {
			name = name.substring("App".length());
		} else if (name.startsWith("Contribution")) {
			name = name.substring("Contribution".length());
		}
		String mapped = MODULE_NAMES.get(name);
		return mapped == null ? name : mapped;
	}

	/**
	 * One module per configuration: the live one, or an empty detached one when absent (created
	 * in the configuration when <code>create</code>).
	 */
	private Configuration.Module[] modules(boolean create) {
		Configuration.Module[] modules = new Configuration.Module[_configs.length];
		for (int i = 0; i < _configs.length; i++) {
			Configuration.Module module = create ? _configs[i].addModule(moduleName) : _configs[i].getModule(moduleName);
			// The detached empty module lets toModel read every index without null checks.
			// Anything written to it is not kept in any configuration.
			modules[i] = module == null ? new Configuration.Module() : module;
		}
		return modules;
	}

	public M doLoad() {
		// With no configurations the model is null rather than empty.
		if (_configs == null || _configs.length == 0) {
			return null;
		}
		return toModel(modules(false));
	}

	public void doSave(M model) {
		if (_configs == null || _configs.length == 0) {
			return;
		}
		// Modules are created before toModule runs, so the values it writes land in the
		// configurations that are saved next.
		toModule(model, modules(true));
		for (Configuration config : _configs) {
			config.save();
		}
	}

	/**
	 * Unloads what the last load set up, then loads the model.
	 */
	public void doApply(M model) {
		// Unloading first keeps what the previous load set up from staying alongside the new load.
		toUnload();
		toLoad(model);
	}

	public void start(M model) {
		toLoad(model);
	}

	public void stop(M model) {
		// The model is not used; unloading depends only on what the last toLoad set up.
		toUnload();
	}

	/**
	 * Folder of the first configuration's file, or null.
	 */
	protected String getConfigDirPath() {
		if (_configs == null || _configs.length == 0 || _configs[0].getFileLocation() == null) {
			return null;
		}
		return new File(_configs[0].getFileLocation()).getAbsoluteFile().getParent();
	}

	/**
	 * Name under which the first configuration is registered as a contribution's, or null.
	 */
	protected String getCurrentContributionName() {
		if (_configs == null || _configs.length == 0) {
			return null;
		}
		Map<String, Configuration> registered = ConfigurationFactory.getContributionConfigurations();
		synchronized (registered) {
			for (Map.Entry<String, Configuration> entry : registered.entrySet()) {
				// This is an identity comparison, so an equal but separate Configuration instance
				// is not found.
				if (entry.getValue() == _configs[0]) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	public abstract M toModel(Configuration.Module[] modules);

	public abstract void toModule(M model, Configuration.Module[] modules);

	public abstract void toLoad(M model);

	public abstract void toUnload();
}
