/*
 * Receives cluster messages that other servers deliver through the consumer MBean and routes them
 * to this process's cluster service. The message's cluster name selects the MBeanClusterService
 * already registered for it, and without one the message is ignored. Sync messages are run at once
 * through LocalClusterTargetRegistry and their responses returned. Async messages, single or
 * batched, are handed to the self member's receiveMessage. Startup notices add or refresh the
 * named member in that service.
 */
package com.peldelia.common.cache.impl.cluster.mbeannotify;

import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.common.cache.impl.cluster.LocalClusterTargetRegistry;
import com.peldelia.ext.system.cluster.Response;

import java.util.List;

/**
 * 接受远程消息的MBEAN
 *
 */
public class ClusterMessageConsumer implements ClusterMessageConsumerMBean {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.peldelia.common.cache.impl.cluster.mbeannotify.ClusterMessageConsumerMBean#processMessage(com
     * .peldelia.common.cache.impl.cluster.mbeannotify.ClusterMessage)
     */
    @SuppressWarnings("unchecked")
    public List<Response> processMessage(ClusterMessage message) {
        String clusterName = message.getClusterName();
        // getExistedInstance never creates a service, so for a cluster this process has not set up
        // every branch below does nothing and returns null.
        MBeanClusterService service = MBeanClusterService.getExistedInstance(clusterName);
        if (service != null) {
            if (message.isSync()) {
                // The call runs on the local targets right away, and their response list goes back
                // to the remote caller.
                return LocalClusterTargetRegistry.getInstance().callMethodInCluster(clusterName, null,
                        message.getMethod().getMethodName(), message.getMethod().getParameterTypes(),
                        message.getArgs(), false);
            } else {
                // 放入消息队列，异步分发执行
                ClusterMember targetMember = service.getSelfMember();
                // Async messages are only queued on the self member and handled later; there is no
                // result, so null is returned. Without a self member the message is dropped, as a
                // batch is.
                if (targetMember != null) {
                    targetMember.receiveMessage(message);
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.peldelia.common.cache.impl.cluster.mbeannotify.ClusterMessageConsumerMBean#processMessages(com.peldelia
     * .common.cache.impl.cluster.mbeannotify.ClusterMessage[])
     */
    public void processMessages(ClusterMessage[] messages) {
        if (messages == null || messages.length == 0) {
            return;
        }
        // The whole batch is routed by the first message's cluster name, so a batch must hold
        // messages of one cluster; any others would also go to this cluster's self member.
        String clusterName = messages[0].getClusterName();
        MBeanClusterService service = MBeanClusterService.getExistedInstance(clusterName);
        if (service != null) {
            ClusterMember targetMember = service.getSelfMember();
            if (targetMember != null) {
                for (ClusterMessage msg : messages) {
                    // Messages are handed over in array order.
                    targetMember.receiveMessage(msg);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.peldelia.common.cache.impl.cluster.mbeannotify.ClusterMessageConsumerMBean#isClusterMember(String)
     */
    public boolean isClusterMember(String clusterName) {
        // Answered by the local target registry, not by the service map, so it can be true before
        // any service exists for the cluster.
        return LocalClusterTargetRegistry.getInstance().hasClusterTarget(clusterName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.peldelia.common.cache.impl.cluster.mbeannotify.ClusterMessageConsumerMBean#clusterMemberStartupNotify(String, ServerModel)
     */
    public void clusterMemberStartupNotify(String clusterName, ServerModel server) {
        MBeanClusterService service = MBeanClusterService.getExistedInstance(clusterName);
        if (service == null) {
            return;
        }
        @SuppressWarnings("deprecation")
        String serverName = server.getName();
        // 如果是本地localServer名，转化成 __AdminServer
        if (serverName.equals("localserver")) {
            // The same mapping MBeanClusterService applies, so a notice from a server named
            // localserver refreshes the __AdminServer member.
            serverName = "__AdminServer";
        }
        ClusterMember member = service.getClusterMember(serverName);
        // 如果成员对象存在,直接refresh就可以了
        // 如果成员对象不存在，说明添加时候出现的某种偏差，因此将这个成员加入就可以了
        if (member == null) {
            // addClusterMember only adds the member after a successful connection check, so the
            // refresh below may still find nothing and do nothing.
            service.addClusterMember(serverName);
        }
        // Runs for new and existing members alike; for the current server's own name it rechecks
        // the self member instead.
        service.refreshClusterMember(serverName);
    }

}
