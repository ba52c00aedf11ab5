/*
 * Management interface for the archives: each zip method returns a handle string, and the matching
 * remove method takes that handle back to delete the archive.
 */
package com.allavan.common.config.mbean;

public interface ConfigurationDownloadMBean {

	public String zipAppsConfig() throws Exception;

	public String zipWebServerConfig() throws Exception;

	public boolean removeAppsConfigZipFile(String filename) throws Exception;

	public boolean removeWebServerZipFile(String filename) throws Exception;
}
