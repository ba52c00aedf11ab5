/*
 * Keeps two log repositories, one for system loggers and one for engine loggers. Each is created
 * by LogRepository.create(null) on its first request, inside a synchronized getter. The register
 * methods configure a repository from a resolved configuration location, creating it first if
 * needed. The unregister methods shut a repository down only when it already exists. getSysLogger
 * looks loggers up in the system repository.
 */
package com.peldelia.common.logging.impl;

import com.allavan.system.logging.LogRepository;
import com.allavan.system.logging.Logger;

/**   
 * 描述: Logger 配置注册器
 * logging组件日志注册器，负责处理logging组件的日志配置文件读取和注册功能.
 */
public class LoggerRegister {
  private static LogRepository repositorySys = null;
  private static LogRepository repositoryEngine = null;
  private LoggerRegister() {
    
  }
  /**
   * 获得系统日志记录器实例
   * @param loggerName 日志记录器名称
   * @return 系统日志记录器对象
   */
  public static Logger getSysLogger(String loggerName) {
    return getSysLogRepository().getLogger(loggerName);
  }
  /**
   * 获得系统日志仓库实例,单例模式获得
   * @return 获得系统所使用的日志仓库
   */
  public synchronized static LogRepository getSysLogRepository() {
    // Because the getter is synchronized, two threads cannot both create a repository on first
    // use.
    if (repositorySys == null) {
      repositorySys = LogRepository.create(null);
    }
    return repositorySys;
  }
  /**
   * 获得引擎使用的日志仓库实例
   * @return 日志仓库
   */
  public synchronized static LogRepository getEngineLogRepository() {
    if (repositoryEngine == null) {
      repositoryEngine = LogRepository.create(null);
    }
    return repositoryEngine;
  }
  /**
   * 注册一个系统日志配置文件
   * @param resolvedLocation 系统日志配置文件
   */
  public static void registerAppSysConfiguration(String resolvedLocation) {
    getSysLogRepository().configure(resolvedLocation);
  }
  /**
   * 注册一个引擎日志配置文件
   * @param resolvedLocation 引擎日志配置文件
   */
  public static void registerAppEngineConfiguration(String resolvedLocation) {
    getEngineLogRepository().configure(resolvedLocation);
  }
  /**
   * 解除注册系统日志配置文件
   */
  public static void unRegisterAppSysConfiguration() {
    // The field keeps the repository after shutdown, so a later getSysLogRepository call returns
    // this same instance instead of creating a new one.
    if (repositorySys != null) {
      repositorySys.shutdown();
    }
  }
  /**
   * 解除注册引擎日志配置文件
   */
  public static void unRegisterAppEngineConfiguration() {
    if (repositoryEngine != null) {
      repositoryEngine.shutdown();
    }
  }

}
