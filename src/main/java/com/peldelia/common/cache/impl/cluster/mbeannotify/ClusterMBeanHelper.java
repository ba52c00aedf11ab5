/*
 * Connects to a remote MBean server at an IP and port and returns proxies for its cluster notifier
 * MBeans, either the one for a given application or all of them. Every connection, lookup or proxy
 * failure is swallowed and turned into a null result.
 */
package com.peldelia.common.cache.impl.cluster.mbeannotify;

import com.allavan.system.management.MBeanServerAccessor;
import com.allavan.system.management.MBeanServerFactory;
import com.allavan.system.management.ObjectNameFactory;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class ClusterMBeanHelper
{
  private static final String CLUSTER_NOTIFY_MBEAN_NAME = "ClusterNotifierMBean";
  
  /**
   * Builds a template from the management domain, the application name and the MBean name, then
   * resolves it to a registered name before proxying it. Returns null when nothing matches.
   */
  public static ClusterMessageConsumerMBean retrievMBean(String ip, int port, String appName)
  {
    MBeanServerConnection mbsc = null;
    try
    {
      mbsc = MBeanServerFactory.getMBeanServer(ip, port);
    }
    catch (Throwable e)
    {
      return null;
    }
    ObjectName objectNameTemplate = ObjectNameFactory.buildObjectName("management", appName, CLUSTER_NOTIFY_MBEAN_NAME);
    

    ObjectName objectName = null;
    try
    {
      objectName = ObjectNameFactory.findObjectName(mbsc, objectNameTemplate);
    }
    catch (Throwable e1)
    {
      return null;
    }
    if (objectName == null) {
      return null;
    }
    try
    {
      return 
        (ClusterMessageConsumerMBean)MBeanServerAccessor.newProxyInstance(mbsc, objectName, ClusterMessageConsumerMBean.class);
    }
    catch (Throwable e) {}
    return null;
  }
  
  /**
   * Returns null when the connection or lookup fails or when no names match. Once names are found
   * it returns a list, which is empty if every proxy creation fails.
   */
  public static List<ClusterMessageConsumerMBean> retrievMBeans(String ip, int port)
  {
    MBeanServerConnection mbsc = null;
    try
    {
      mbsc = MBeanServerFactory.getMBeanServer(ip, port);
    }
    catch (Throwable e)
    {
      return null;
    }
    ObjectName objectNameTemplate = ObjectNameFactory.buildObjectName("management", null, CLUSTER_NOTIFY_MBEAN_NAME, true);
    

    ObjectName[] objectNames = null;
    try
    {
      objectNames = ObjectNameFactory.findObjectNames(mbsc, objectNameTemplate);
    }
    catch (Throwable e1)
    {
      return null;
    }
    if ((objectNames == null) || (objectNames.length == 0)) {
      return null;
    }
    List<ClusterMessageConsumerMBean> mbeans = new ArrayList<ClusterMessageConsumerMBean>();
    int i = 0;
    for (int size = objectNames.length; i < size; i++) {
      // A proxy that fails to build is skipped, so the list can be shorter than the number of
      // names found.
      try
      {
        mbeans.add((ClusterMessageConsumerMBean)MBeanServerAccessor.newProxyInstance(mbsc, objectNames[i], ClusterMessageConsumerMBean.class));
      }
      catch (Throwable e) {}
    }
    return mbeans;
  }
}
