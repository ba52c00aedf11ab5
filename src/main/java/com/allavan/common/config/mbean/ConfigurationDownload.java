/*
 * Builds zip archives of the application configuration and of the current web server's
 * configuration in a temp folder under the server work directory, and deletes them again by
 * handle. Each zip method takes a unique handle from the shared counter, names the file
 * "type_handle.zip" and returns only the handle. The remove methods rebuild the same name from
 * that handle, so a caller must pass back exactly the string it was given. Exclusions and server
 * paths come from a filter configuration that is loaded once from the classpath and then shared by
 * every call.
 */
package com.allavan.common.config.mbean;

import com.allavan.common.config.util.ConfigurationDownloadUtil;
import com.allavan.infra.config.Configuration;
import com.allavan.internal.system.domain.DomainManager;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.allavan.system.utility.ZipUtil;
import com.peldelia.ext.system.embedded.EmbeddedConfig;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public class ConfigurationDownload implements ConfigurationDownloadMBean {
	/**
	 * Volatile so the double-checked locking below publishes a fully built object; if the resource
	 * is absent or fails to parse, it stays null and each later call tries the load again.
	 */
	private static volatile Configuration dowloadConfigs;

	/**
	 * Last handle given out; each zip takes a later one, so two zips never share a file name.
	 */
	private static final AtomicLong lastTime = new AtomicLong();

	private static Logger log = TraceLoggerFactory.getLogger(ConfigurationDownload.class);

	/**
	 * Lazily loads the filter XML on first use; read or parse errors are logged, not thrown, so
	 * callers can receive null.
	 */
	public static Configuration getDownloadConfigurations() {
		if (dowloadConfigs == null) {
			synchronized (ConfigurationDownload.class) {
				if (dowloadConfigs == null) {
					try {
						URL url = ConfigurationDownload.class.getClassLoader().getResource("META-INF/configurationdownload-filter.xml");
						if (url != null) {
							InputStream stream = null;
							try {
								stream = url.openStream();
								dowloadConfigs = Configuration.initConfiguration(stream);
							} finally {
								// The stream is closed even when parsing throws; that exception
								// then reaches the outer catch and is logged.
								if (stream != null) {
									stream.close();
								}
							}
						}
					} catch (Throwable t) {
						log.error("Error occurs while reading and parsing the configuration file: META-INF/configurationdownload-filter.xml\n"
								+ ".Please check whether the configuration file is configured correctly.", t);
					}
				}
			}
		}
		return dowloadConfigs;
	}

	/**
	 * Creates "<work dir>/temp" when it is missing; zips are written there and removeFile looks
	 * for them in the same place.
	 */
	protected static File getTempDir() {
		String serverWork = EmbeddedSystemCache.getInstance().getServerWorkDir();
		String tmpPath = serverWork + "/temp";
		File tmpFile = new File(tmpPath);
		if (!tmpFile.exists()) {
			tmpFile.mkdirs();
		}
		return tmpFile;
	}

	public String zipAppsConfig() throws Exception {
		log.debug("begin to generate the zip file for appsconfig.");
		// The timestamp is the handle the caller later passes to the remove methods; a call in the
		// same millisecond as an earlier one takes the next value, so file names stay distinct.
		String time = lastTime.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())) + "";
		String zipFileName = getAppsConfigFileName(time);
		String zipFilepath = getTempDir() + "/" + zipFileName;
		// Only the Excludes value of group AppsConfig in module EosCongigDownload is used; the
		// module name must match the filter XML exactly as written.
		String excludes = getDownloadConfigurations().getModule("EosCongigDownload").getConfigValue("AppsConfig", "Excludes");
		zippedTheFiles(zipFilepath, excludes);
		log.debug("The zip file is generated, just return part of the filename:" + time);
		return time;
	}

	private void zippedTheFiles(String zipFilepath, String excludes) throws FileNotFoundException {
		String realFolderPath = getAppHomePath();
		ZipUtil.addFilesToZip(zipFilepath, realFolderPath, null, excludes);
	}

	/**
	 * Uses the external config directory when one is set, otherwise the server home; that folder
	 * becomes the root of the apps zip.
	 */
	public String getAppHomePath() {
		EmbeddedConfig emConfig = EmbeddedSystemCache.getInstance().getEmbeddedConfig();
		if (emConfig.getExternalConfigDir() == null) {
			return EmbeddedSystemCache.getInstance().getServerHome();
		} else {
			return emConfig.getExternalConfigDir();
		}
	}

	/**
	 * With handle "1001" this gives "appsConfig_1001.zip"; removeAppsConfigZipFile relies on
	 * producing the identical name.
	 */
	private String getAppsConfigFileName(String time) {
		return ConfigurationDownloadUtil.getAppsConfigType() + "_" + time + ".zip";
	}

	public String zipWebServerConfig() throws Exception {
		log.debug("Begin to generate the zip file for webServerConfig.");

		// Same handle rule as zipAppsConfig: with a last handle of 1000 and a clock of 1000 the
		// handle is 1001, while a clock of 1500 gives 1500.
		String time = lastTime.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())) + "";
		String zipFileName = getWebServerConfigFileName(time);
		String zipFilepath = getTempDir() + "/" + zipFileName;
		String webServerType = getCurrentWebServerType();
		Configuration.Module module = getDownloadConfigurations().getModule("WebserverConfig");
		Configuration.Group group = null;
		// Group names are compared to the server type ignoring case, and the first match wins; if
		// none matches, the throw below ends the call before any zip is written.
		for (String groupName : module.getGroups().keySet()) {
			if (StringUtil.equalsIgnoreCase(webServerType, groupName)) {
				group = module.getGroup(groupName);
				break;
			}
		}

		if (group == null) {
			throw new UnsupportedOperationException("Unsupported server type to get the config path for :" + webServerType);
		}

		String excludes = group.getConfigValue("Excludes");
		// An empty Excludes value becomes null, so ZipUtil gets the same input as when no value is
		// configured.
		excludes = StringUtil.isEmpty(excludes) ? null : excludes;

		String serverHome = getServerHome(group);
		log.debug("The web server path is:" + serverHome);

		String[] subpaths = getSubPath(group);

		log.debug("zipFilepath:" + zipFilepath);
		// Without a Subfolder setting the whole server home is zipped; otherwise each listed
		// subfolder is passed with the same zip path.
		if (subpaths == null) {
			log.debug("Adding the following path to zipFile:" + serverHome);
			ZipUtil.addFilesToZip(zipFilepath, serverHome, null, excludes);
		} else {
			for (String subpath : subpaths) {
				log.debug("Adding the following path to zipFile:" + serverHome + "/" + subpath);
				ZipUtil.addFilesToZip(zipFilepath, serverHome + "/" + subpath, null, excludes);
			}
		}
		log.debug("The zip file is generated, just return part of the filename:" + time);
		return time;
	}

	/**
	 * Splits on commas without trimming, so "conf, lib" yields "conf" and " lib".
	 */
	private String[] getSubPath(Configuration.Group group) {
		String subFolderStr = group.getConfigValue("Subfolder");
		if (StringUtil.isNotEmpty(subFolderStr)) {
			return subFolderStr.split(",");
		}

		return null;
	}

	/**
	 * Tries the "||"-separated alternatives in order and keeps the first non-null one; for
	 * "$srv.home||/opt/srv" the system property srv.home wins if it is set, otherwise "/opt/srv"
	 * is used. The result is null only when every alternative is an unset "$" property.
	 */
	private String getServerHome(Configuration.Group group) {
		String configuredServerHomeStr = group.getConfigValue("ServerHome");

		// alternatives separated by "||"; a leading "$" names a system property
		String[] serverhomes = configuredServerHomeStr.split("\\|\\|");
		String result = null;
		for (String serverhome : serverhomes) {
			if (serverhome.startsWith("$")) {
				result = System.getProperty(serverhome.substring(1));
			} else {
				result = serverhome;
			}

			if (result != null) {
				break;
			}
		}

		return result;
	}

	private String getCurrentWebServerType() {
		return DomainManager.getInstance().getCurrentServer().getType();
	}

	private String getWebServerConfigFileName(String time) {
		return ConfigurationDownloadUtil.getwebServerType() + "_" + time + ".zip";
	}

	/**
	 * The caller passes the handle returned by zipAppsConfig, not the full file name; the type
	 * prefix and ".zip" are added here.
	 */
	public boolean removeAppsConfigZipFile(String filename) {
		log.debug("Get request to remove the file for appsConfig, request filename:" + filename);
		String realFilename = getAppsConfigFileName(filename);
		return removeFile(realFilename);
	}

	/**
	 * Returns false both when the file is absent and when File.delete fails, so the caller cannot
	 * tell those two cases apart.
	 */
	private boolean removeFile(String realFilename) {
		String filePath = getTempDir() + "/" + realFilename;
		File f = new File(filePath);
		if (f.exists()) {
			log.debug("removing the file:" + realFilename);
			return f.delete();
		}
		return false;
	}

	public boolean removeWebServerZipFile(String filename) {
		log.debug("Get request to remove the file for removeWebServerZipFile, request filename:" + filename);
		String realFilename = getWebServerConfigFileName(filename);
		return removeFile(realFilename);
	}

}
