package com.peldelia.common.cache.impl.cluster.mbeannotify;

import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.cluster.Response;

import java.util.List;

/**
 * 接受远程消息的MBEAN
 *
 */
public interface ClusterMessageConsumerMBean {

    /**
     * 远程执行消息，并返回执行结果
     * 
     * @param message
     * @return
     */
    public List<Response> processMessage(ClusterMessage message);

    /**
     * 远程异步发送消息到对方消息处理队列，发送之后直接返回
     * 
     * @param messages
     */
    public void processMessages(ClusterMessage messages[]);

    /**
     * 判断是不是集群的成员
     * 
     * @param clusterName
     * @return
     */
    public boolean isClusterMember(String clusterName);

    /**
     * 集群成员启动之后，进行通知
     */
    public void clusterMemberStartupNotify(String clusterName, ServerModel server);
}
