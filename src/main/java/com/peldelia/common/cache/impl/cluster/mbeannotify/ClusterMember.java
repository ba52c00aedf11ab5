/*
 * Represents one server, and optionally one application, in a named cluster, and delivers cluster
 * messages to it. addAsyncMessageToSend queues messages that a SenderThread drains in blocks
 * through sendMessageBlock. For a remote member those blocks go to the consumer MBeans found at
 * ip:port; for the local member they go to LocalClusterTargetRegistry and to the MBeans of other
 * applications on the same server. sendMessage takes the same routes synchronously and gathers
 * Response objects. The local member also runs a ReceiverThread that batches messages passed to
 * receiveMessage and hands them to the local registry. The active and started flags follow the
 * sender's heartbeat checks and server lifecycle events, and start must run before stop.
 */
package com.peldelia.common.cache.impl.cluster.mbeannotify;

import com.allavan.runtime.core.ApplicationContext;
import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.common.cache.impl.cluster.LocalClusterTargetRegistry;
import com.peldelia.ext.common.config.EnvironmentConfigHelper;
import com.peldelia.ext.system.cluster.IServerLifecycleListener;
import com.peldelia.ext.system.cluster.Response;
import com.peldelia.ext.system.cluster.ServerLifecycleEvent;
import com.peldelia.ext.system.helper.ApplicationHelper;
import com.peldelia.ext.system.helper.DomainHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ClusterMember implements IServerLifecycleListener {

    private static Logger serverlog = LogFactory.getLogger(ClusterMember.class);

    /**
     * Millisecond windows: a sender batch waits up to 500 ms and a receiver batch up to 300 ms for
     * more messages, unless MAX_BLOCK_SIZE is reached first; the static block can override each
     * from system config.
     */
    private static int EXPIRED_TIME_BEFORE_SEND_BLOCK = 500;
    private static int EXPIRED_TIME_BEFORE_PROCESS_BLOCK = 300;
    private static int MAX_BLOCK_SIZE = 200;
    /**
     * A block of up to five messages over MAX_BLOCK_SIZE goes out in one call; with the default
     * 200, a 205-message block is sent whole while 206 is split into 200 and 6.
     */
    private static int ACT_MAX_BLOCK_SIZE = MAX_BLOCK_SIZE + 5;
    /**
     * Both worker threads wait at most this many milliseconds for a notification, and the sender
     * refreshes member status no more often than this.
     */
    private static int heartBeatInterval = 5000;
    /**
     * Bound on asyncMessagesQueue; addAsyncMessageToSend drops the oldest entry to stay within it.
     */
    private static int MAX_MESSAGE_QUEUE_SIZE = 100000;

    private String serverName;
    private String appName;
    private String clusterName;
    private String ip;
    private int port;
    /**
     * True when this member is the server running this code; it selects the local-registry paths
     * and decides whether a ReceiverThread runs.
     */
    private boolean isSelf = false;
    private boolean active = false;
    private SenderThread senderThread;
    private ReceiverThread receiverThread;
    /**
     * Monitors the worker threads wait on, kept apart from the queues so a waiting thread never
     * holds a queue lock and producers notify only after releasing the queue.
     */
    private Object lockForSend = new Object();
    private Object lockForReceive = new Object();
    /**
     * Set by SenderThread.run so start can spin until the sender loop runs; also set and cleared
     * by status refresh and lifecycle events. Volatile so the spin in start sees the write.
     */
    private volatile boolean started = false;
    private boolean stopped = false;
    private Queue<ClusterMessage> asyncMessagesQueue = new LinkedList<ClusterMessage>();
    private Queue<ClusterMessage> receiveMessagesQueue = new LinkedList<ClusterMessage>();
    /**
     * Cached consumer MBeans; null or empty makes the remote send paths look them up again through
     * retrievValidMBeans.
     */
    private ClusterMessageConsumerMBean[] _mbeans = null;
    /**
     * Consecutive inactive status checks; started is cleared when this count reaches
     * MAX_INACTIVE_COUNT.
     */
    private static int MAX_INACTIVE_COUNT = 4;
    private int inactiveCnt = 0;

    static {
        // Each setting replaces its default only when present and parseable as an int; a parse
        // failure keeps the default.
        String maxMsgQueueSize = EnvironmentConfigHelper.getSystemConfigValue("MaxMsgQueueSize");
        if (maxMsgQueueSize != null) {
            try {
                MAX_MESSAGE_QUEUE_SIZE = Integer.parseInt(maxMsgQueueSize);
            } catch (Exception ex) {
                // ignore
            }
        }
        String maxMsgBlockSize = EnvironmentConfigHelper.getSystemConfigValue("MaxMsgBlockSize");
        if (maxMsgBlockSize != null) {
            try {
                MAX_BLOCK_SIZE = Integer.parseInt(maxMsgBlockSize);
            } catch (Exception ex) {
                // ignore
            }
        }
        // Recomputed here because the field initializer used MAX_BLOCK_SIZE before any override.
        ACT_MAX_BLOCK_SIZE = MAX_BLOCK_SIZE + 5;
        String sendTimeout = EnvironmentConfigHelper.getSystemConfigValue("TimeoutToSendMsg");
        if (sendTimeout != null) {
            try {
                EXPIRED_TIME_BEFORE_SEND_BLOCK = Integer.parseInt(sendTimeout);
            } catch (Exception ex) {
                // ignore
            }
        }
        String processTimeout = EnvironmentConfigHelper.getSystemConfigValue("TimeoutToProcessMsg");
        if (processTimeout != null) {
            try {
                EXPIRED_TIME_BEFORE_PROCESS_BLOCK = Integer.parseInt(processTimeout);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    public ClusterMember(String clusterName, String serverName, String ip, int port, String appName) {
        this.clusterName = clusterName;
        this.serverName = serverName;
        this.ip = ip;
        this.port = port;
        this.appName = appName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void addAsyncMessageToSend(ClusterMessage message) {
        synchronized (asyncMessagesQueue) {
            // When the queue already holds MAX_MESSAGE_QUEUE_SIZE entries, the head is removed and
            // logged first, so the size stays at the bound: with 100000 queued, adding one drops
            // the oldest and leaves 100000.
            if (asyncMessagesQueue.size() == MAX_MESSAGE_QUEUE_SIZE) {
                ClusterMessage msg = asyncMessagesQueue.poll();
                serverlog.error("member " + toString() + ": Exceed max message queue size " + MAX_MESSAGE_QUEUE_SIZE + " msg " + msg
                                + " is discarded. Please increase it through cache's cluster config");
            }
            asyncMessagesQueue.add(message);
        }
        // Notifies after leaving the queue's lock, so a woken SenderThread can take the queue lock
        // at once.
        synchronized (lockForSend) {
            lockForSend.notifyAll();
        }
    }

    /**
     * Only the ReceiverThread, which runs for the local member, drains this queue; no size bound
     * applies here.
     */
    public void receiveMessage(ClusterMessage message) {
        synchronized (receiveMessagesQueue) {
            receiveMessagesQueue.add(message);
        }
        synchronized (lockForReceive) {
            lockForReceive.notifyAll();
        }
    }

    public void start() {
        stopped = false;
        active = true;
        if (isSelf) {
            receiverThread = new ReceiverThread();
            receiverThread.setName("ClusterMember[" + clusterName + ":" + serverName + "] ReceiverThread");
            receiverThread.start();
            serverlog.info(receiverThread.getName() + "[" + receiverThread.hashCode() + "] is started.");
        }
        senderThread = new SenderThread();
        senderThread.setName("ClusterMember[" + clusterName + ":" + serverName + "] SenderThread");
        senderThread.start();
        // Yields until SenderThread.run has set started, so start returns only after the sender
        // loop is running.
        while (!started) {
            Thread.yield();
            if (serverlog.isDebugEnabled()) {
                serverlog.debug("<<<  Thread.yield() when start()");
            }
        }
        serverlog.info(senderThread.getName() + "[" + senderThread.hashCode() + "] is started.");
    }

    /**
     * stopped is set before the interrupts so that each thread, woken from its wait, sees it and
     * leaves its loop; both thread fields are dereferenced, so start must have run first.
     */
    public void stop() {
        started = false;
        stopped = true;
        if (isSelf) {
            receiverThread.interrupt();
            serverlog.info(receiverThread.getName() + "[" + receiverThread.hashCode() + "] is stopped.");
            receiverThread = null;
        }
        senderThread.interrupt();
        serverlog.info(senderThread.getName() + "[" + senderThread.hashCode() + "] is stopped.");
        senderThread = null;
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getMessageNumber() {
        synchronized (asyncMessagesQueue) {
            return asyncMessagesQueue.size();
        }
    }

    /**
     * Called from the sender heartbeat for a remote member. "__AdminServer" is checked through
     * DomainHelper's admin check, and any other name through its ServerModel. Four consecutive
     * inactive checks clear started, while a single active check restores both flags and resets
     * the count to 0.
     */
    public void refreshMemberStatus() {
        if (serverName.equals("__AdminServer")) {
            if (DomainHelper.isAdminServerActive()) {
                this.active = true;
                this.started = true;
                inactiveCnt = 0;
            } else {
                this.active = false;
                inactiveCnt++;
                if (inactiveCnt == MAX_INACTIVE_COUNT) this.started = false;
            }
        } else {
            ServerModel server = DomainHelper.getServer(serverName);
            if (server.isActive()) {
                this.active = true;
                this.started = true;
                inactiveCnt = 0;
            } else {
                this.active = false;
                inactiveCnt++;
                if (inactiveCnt == MAX_INACTIVE_COUNT) this.started = false;
            }
        }
    }

    /**
     * A block within ACT_MAX_BLOCK_SIZE returns the result of a single call; a larger one is sent
     * in chunks whose results are ignored, and true is returned.
     */
    public boolean sendMessageBlock(ClusterMessage[] messages) {
        if (serverlog.isDebugEnabled()) {
            serverlog.debug("Send " + messages.length + " messages to " + toString());
        }
        if (messages.length <= ACT_MAX_BLOCK_SIZE) {
            return sendMessageBlockInternal(messages);
        } else {
            // Trace with 405 messages: chunks start at 0 and 200, left drops to 5, then a final
            // 5-message chunk starts at index 400. The length exceeds ACT_MAX_BLOCK_SIZE, so the
            // first chunk always fits.
            int start = 0, left = messages.length;
            do {
                ClusterMessage[] msgsToSend = new ClusterMessage[MAX_BLOCK_SIZE];
                System.arraycopy(messages, start, msgsToSend, 0, MAX_BLOCK_SIZE);
                sendMessageBlockInternal(msgsToSend);
                left -= MAX_BLOCK_SIZE;
                start += MAX_BLOCK_SIZE;
            } while (left >= MAX_BLOCK_SIZE);
            if (left > 0) {
                ClusterMessage[] msgsToSend = new ClusterMessage[left];
                System.arraycopy(messages, start, msgsToSend, 0, left);
                sendMessageBlockInternal(msgsToSend);
            }

            return true;
        }
    }

    /**
     * For a remote member, each cached MBean gets the block, last one first. The first failure
     * ends that pass, the MBeans are looked up again, and the whole block goes to every MBean in
     * the new set, including any that already took it. Returns false only when no valid MBean can
     * be found.
     */
    private boolean sendMessageBlockInternal(ClusterMessage[] messages) {
        if (!isSelf) {
            if ((_mbeans == null || _mbeans.length == 0) && !retrievValidMBeans()) {
                return false;
            } else {
                boolean foundError = false;
                for (int i = _mbeans.length; i > 0; i--) {
                    try {
                        _mbeans[i - 1].processMessages(messages);
                    } catch (Exception e) {
                        foundError = true;
                        break;
                    }
                }
                if (foundError) {
                    try {
                        if (!retrievValidMBeans()) return false;
                    } catch (Throwable e) {
                        return false;
                    }
                    for (int i = _mbeans.length; i > 0; i--) {
                        try {
                            _mbeans[i - 1].processMessages(messages);
                        } catch (Throwable e) {
                            serverlog.error(e);
                        }
                    }
                }
                return true;
            }
        } else {
            // For the local member the block goes to the local registry first, then to any MBeans
            // of other applications collected by validateClusterMember; their failures are only
            // logged.
            LocalClusterTargetRegistry.getInstance().CallMethodBlockInClusterAsync(messages, true);
            if (_mbeans != null && _mbeans.length > 0) {
                for (int i = _mbeans.length; i > 0; i--) {
                    try {
                        _mbeans[i - 1].processMessages(messages);
                    } catch (Throwable e) {
                        serverlog.error(e);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Returns an empty list for a null message; for a remote member with no valid MBean it returns
     * null instead.
     */
    public List<Response> sendMessage(ClusterMessage msg) {
        if (msg == null) return new ArrayList<Response>(0);

        List<Response> ret = new ArrayList<Response>();

        if (isSelf) {
            String clusterName = msg.getClusterName();
            String selfTargetName = msg.getSelfTargetName();
            ClusterMethod method = msg.getMethod();
            Object[] args = msg.getArgs();
            List<Response> localRespList = LocalClusterTargetRegistry.getInstance().callMethodInCluster(clusterName, selfTargetName, method.getMethodName(),
                                                                                                        method.getParameterTypes(), args,
                                                                                                        true);
            // Local responses are stamped with this server's local IP and admin port and marked
            // local, which sets them apart from responses gathered from MBeans.
            String localIP = ServerContext.getInstance().getLocalIP();
            int localPort = ServerContext.getInstance().getAdminPort();
            for (Response response : localRespList) {
                response.setIp(localIP);
                response.setPort(localPort);
                response.setLocal(true);
            }
            ret.addAll(localRespList);

            if (_mbeans != null && _mbeans.length > 0) {
                for (int i = _mbeans.length; i > 0; i--) {
                    try {
                        ret.addAll(_mbeans[i - 1].processMessage(msg));
                    } catch (Exception e) {
                        serverlog.error(serverName + ": Fails to  processMessage(" + msg.getMethod().getMethodName() + ") ! ", e);
                        Response resp = new Response();
                        resp.setCluster(msg.getClusterName());
                        resp.setTargetName(msg.getSelfTargetName());
                        resp.setIp(ip);
                        resp.setPort(port);
                        resp.setLocal(false);
                        resp.setSelf(false);
                        resp.setValue(e);
                        // A failing MBean adds an error response carrying the exception to those
                        // gathered so far.
                        ret.add(resp);
                    }
                }
            }
            return ret;
        } else {
            if ((_mbeans == null || _mbeans.length == 0) && !retrievValidMBeans()) {
                return null;
            } else {
                boolean foundError = false;
                for (int i = _mbeans.length; i > 0; i--) {
                    try {
                        ret.addAll(_mbeans[i - 1].processMessage(msg));
                    } catch (Exception e) {
                        foundError = true;
                        break;
                    }
                }
                // Only when every MBean answered on the first pass is ret returned as is;
                // otherwise the responses of that pass are dropped and the retry gathers them anew.
                if (!foundError) return ret;
                ret.clear();
                // retry once with a freshly retrieved set of MBeans
                try {
                    // A refresh that fails or throws yields null rather than a partial list.
                    if (!retrievValidMBeans()) return null;
                } catch (Exception e) {
                    return null;
                }
                for (int i = _mbeans.length; i > 0; i--) {
                    try {
                        ret.addAll(_mbeans[i - 1].processMessage(msg));
                    } catch (Exception e) {
                        // On the retry pass a failure no longer stops the loop; it becomes an
                        // error Response for this member's ip and port holding the exception.
                        serverlog.error(serverName + ": Fails to  processMessage(" + msg.getMethod().getMethodName() + ") ! ", e);
                        Response resp = new Response();
                        resp.setCluster(msg.getClusterName());
                        resp.setTargetName(msg.getSelfTargetName());
                        resp.setIp(ip);
                        resp.setPort(port);
                        resp.setLocal(false);
                        resp.setSelf(false);
                        resp.setValue(e);
                        ret.add(resp);
                    }
                }
                return ret;
            }
        }
    }

    /**
     * Looks up every consumer MBean at ip:port, probes each one and keeps those that answer true,
     * returning whether any are left.
     */
    private boolean retrievValidMBeans() {
        List<ClusterMessageConsumerMBean> allMBeans = ClusterMBeanHelper.retrievMBeans(ip, port);
        if (allMBeans == null || allMBeans.size() == 0) return false;
        ClusterMessage testMessage = null;
        try {
            // The probe targets LocalClusterTargetRegistry's METHOD_HAS_CLUSTER_TARGET method with
            // the cluster name as its only argument; if reflection fails the probe stays null and
            // false is returned.
            testMessage = new ClusterMessage(DomainHelper.getCurrentServer().getName(), true, clusterName, null, LocalClusterTargetRegistry.class.getDeclaredMethod(LocalClusterTargetRegistry.METHOD_HAS_CLUSTER_TARGET, new Class[] {
                            String.class }), new String[] { clusterName });
        } catch (SecurityException e) {
            serverlog.error(e);
        } catch (NoSuchMethodException e) {
            serverlog.error(e);
        }
        if (testMessage == null) return false;
        // Walks from the end, so remove(i) only shifts entries already checked.
        for (int i = allMBeans.size() - 1; i >= 0; i--) {
            ClusterMessageConsumerMBean mbean = allMBeans.get(i);
            // A probe that throws counts as no answer, as in validateClusterMember.
            List<Response> resps = null;
            try {
                resps = mbean.processMessage(testMessage);
            } catch (Exception ex) {
                // ignore
            }
            if (resps == null || resps.size() == 0) {
                allMBeans.remove(i);
                continue;
            }
            Response resp = resps.get(0);
            if (resp == null) {
                allMBeans.remove(i);
                continue;
            }
            Object value = resp.getValue();
            // Only a first response whose value is Boolean true keeps the MBean.
            if (value == null || !(value instanceof Boolean) || !((Boolean) value)) {
                allMBeans.remove(i);
                continue;
            }
        }
        // _mbeans is replaced only when at least one MBean passed; otherwise the previous cache
        // stays and false is returned.
        if (allMBeans.size() > 0) {
            _mbeans = new ClusterMessageConsumerMBean[allMBeans.size()];
            allMBeans.toArray(_mbeans);
            return true;
        } else return false;
    }

    /**
     * For the local member this always returns true and fills _mbeans with the MBeans of other
     * applications on ip:port that answer the probe with true; for a remote member it returns the
     * result of retrievValidMBeans.
     */
    public boolean validateClusterMember() {
        if (isSelf) {
            String currentAppName = ApplicationContext.getInstance().getAppName();
            ApplicationModel[] apps = ApplicationHelper.listApplications();

            //只有一个app肯定成功
            if (apps.length == 1) {
                return true;
            }

            ClusterMessage testMessage = null;
            try {
                testMessage = new ClusterMessage(DomainHelper.getCurrentServer().getName(), true, clusterName, null, LocalClusterTargetRegistry.class.getDeclaredMethod(LocalClusterTargetRegistry.METHOD_HAS_CLUSTER_TARGET, new Class[] {
                                String.class }), new String[] { clusterName });
            } catch (SecurityException e) {
                serverlog.error(e);
            } catch (NoSuchMethodException e) {
                serverlog.error(e);
            }

            ArrayList<ClusterMessageConsumerMBean> validMBeans = new ArrayList<ClusterMessageConsumerMBean>();
            // The current application is skipped; an exception for one application just leaves
            // that application out.
            for (ApplicationModel app : apps) {
                if (!app.getName().equals(currentAppName)) {
                    try {
                        ClusterMessageConsumerMBean mbean = ClusterMBeanHelper.retrievMBean(ip, port, app.getName());
                        if (mbean != null) {
                            List<Response> resps = mbean.processMessage(testMessage);
                            if (resps == null || resps.size() == 0) {
                                continue;
                            }
                            Response resp = resps.get(0);
                            if (resp == null) {
                                continue;
                            }
                            Object value = resp.getValue();
                            if (value == null || !(value instanceof Boolean) || !((Boolean) value)) {
                                continue;
                            } else {
                                validMBeans.add(mbean);
                            }
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
            // When no valid MBean is found, _mbeans keeps its previous value.
            if (validMBeans.size() > 0) {
                _mbeans = new ClusterMessageConsumerMBean[validMBeans.size()];
                validMBeans.toArray(_mbeans);
            }
            return true;
        } else {
            if (retrievValidMBeans()) return true;
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // The text includes hashCode, so equal members print the same id.
        buf.append("ClusterMember[").append(this.hashCode()).append("]_").append(clusterName).append(":").append(serverName).append(":").append(ip).append(":").append(port);
        if (appName != null) {
            buf.append("/").append(appName);
        }
        return buf.toString();
    }

    @Override
    public int hashCode() {
        // Weighted sum of the bytes of the same fields equals compares, so equal members hash
        // alike; getBytes uses the platform default charset. Example: port 1, cluster "a", server
        // "b", no app and ip "c" give 3 + 97 + 98*7 + 99 = 885.
        int ret = getPort() * 3;
        for (byte b : clusterName.getBytes()) {
            ret += b;
        }
        for (byte b : serverName.getBytes()) {
            ret += b * 7;
        }
        if (appName != null) for (byte b : appName.getBytes()) {
            ret += b * 7;
        }
        for (byte b : ip.getBytes()) {
            ret += b;
        }
        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when cluster, server, ip and port match and appName is either equal or null on
        // both sides; cluster, server and ip are expected to be non-null.
        if (obj instanceof ClusterMember) {
            ClusterMember other = (ClusterMember) obj;
            if (clusterName.equals(other.getClusterName()) && serverName.equals(other.getServerName())
                && ((appName == null && other.getAppName() == null) || (appName != null && appName.equals((other.getAppName()))))
                && ip.equals(other.getIp()) && port == other.getPort()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Runs only for the local member, batching messages from receiveMessage and passing them to
     * the registry with the flag false, where the send path passes true.
     */
    class ReceiverThread extends Thread {

        /**
         * Fixed when the thread is created; the batching window in processMessage is measured from
         * this moment.
         */
        private long lastReceiveBlockTime = System.currentTimeMillis();

        private int lastQueueSize = 0;

        /**
         * True means check again at once and false means wait. Trace with defaults: 50 messages
         * queued 100 ms after creation, with size under 200 and within 300 ms, make it record 50
         * and return true; an unchanged 50 on the next check returns false. Once 200 are queued or
         * the window has passed, the whole queue is drained into one array.
         */
        private boolean processMessage() {
            ClusterMessage[] messages = null;
            synchronized (receiveMessagesQueue) {
                int size = receiveMessagesQueue.size();
                if (size == 0) {
                    return false;
                } else {
                    long timeDiff = System.currentTimeMillis() - lastReceiveBlockTime;
                    if (size < MAX_BLOCK_SIZE && timeDiff < EXPIRED_TIME_BEFORE_PROCESS_BLOCK) {
                        if (size > lastQueueSize) {
                            lastQueueSize = size;
                            // queue is still growing, check again before batching
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        // Drained under the queue lock, but the registry call runs after the lock
                        // is released, so receiveMessage is not blocked while the batch is
                        // processed.
                        messages = receiveMessagesQueue.toArray(new ClusterMessage[0]);
                        receiveMessagesQueue.clear();
                    }// end of if (size < MAX_BLOCK_SIZE && timeDiff <
                    // EXPIRED_TIME_BEFORE_PROCESS_BLOCK) {
                }// end of if (size == 0) {
            }// end of synchronized (receiveMessagesQueue) {
            LocalClusterTargetRegistry.getInstance().CallMethodBlockInClusterAsync(messages, false);
            return true;
        }

        @Override
        public void run() {
            // An interrupt from stop ends the loop only because stopped is already true; any other
            // wake-up loops back to processMessage.
            while (!stopped) {
                if (processMessage()) continue;
                synchronized (lockForReceive) {
                    try {
                        lockForReceive.wait(heartBeatInterval);
                    } catch (InterruptedException e) {
                        if (e instanceof InterruptedException) {
                            if (serverlog.isDebugEnabled()) {
                                serverlog.debug("ClusterMember " + clusterName + ";" + serverName + "' ReceiveThread is interrupted.");
                            } else {
                                serverlog.error(e);
                            }
                            continue;
                        }
                    }
                }// end of synchronized (lockForReceive) {
            }// end of while(!stopped) {
        }// end of public void run() {

    }// end of class

    class SenderThread extends Thread {

        /**
         * Reset after each successful block send, so the 500 ms window restarts from the last
         * send.
         */
        private long lastSendBlockTime = System.currentTimeMillis();

        private int lastQueueSize = 0;

        /**
         * While the member is inactive the queue is left alone and messages build up, within the
         * bound, until a refresh marks it active. Trace with defaults: 150 queued 200 ms after the
         * last send, with size under 200 and within 500 ms, make it record 150 and return true; if
         * nothing more arrives it returns false and waits. After 500 ms, or once 200 are queued,
         * the whole queue is drained and sent.
         */
        private boolean processMessage() {
            if (isActive()) {
                ClusterMessage[] messages = null;
                synchronized (asyncMessagesQueue) {
                    int size = asyncMessagesQueue.size();
                    if (size == 0) {
                        return false;
                    } else {
                        long timeDiff = System.currentTimeMillis() - lastSendBlockTime;
                        if (size < MAX_BLOCK_SIZE && timeDiff < EXPIRED_TIME_BEFORE_SEND_BLOCK) {
                            if (size > lastQueueSize) {
                                lastQueueSize = size;
                                // queue is still growing, check again before batching
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            messages = asyncMessagesQueue.toArray(new ClusterMessage[0]);
                            asyncMessagesQueue.clear();
                        }// end of if (size < MAX_BLOCK_SIZE && timeDiff <
                        // EXPIRED_TIME_BEFORE_SEND_BLOCK) {
                    }// end of if (size == 0) {
                }// end of synchronized (asyncMessagesQueue) {
                // The drained messages are already off the queue; when the send returns false, the
                // timer and lastQueueSize keep their values.
                if (sendMessageBlock(messages)) {
                    lastSendBlockTime = System.currentTimeMillis();
                    lastQueueSize = 0;
                }
                return true;
            } else {
                return false;
            }// end of if (isActive()) {
        }// end of private boolean processMessage() {

        @Override
        public void run() {
            // First statement, which releases the spin in start.
            started = true;
            long lastRefreshTime = System.currentTimeMillis();
            while (!stopped) {
                if (processMessage()) continue;
                synchronized (lockForSend) {
                    try {
                        long startTime = System.currentTimeMillis();
                        // Ends early on the notify from addAsyncMessageToSend, otherwise after
                        // heartBeatInterval; the debug line logs the early wake-ups.
                        lockForSend.wait(heartBeatInterval);
                        if (serverlog.isDebugEnabled()) {
                            long endTime = System.currentTimeMillis();
                            if (endTime - startTime < (heartBeatInterval - 500)) {
                                serverlog.debug("<<<  after wait " + (endTime - startTime) + " ms at " + serverName + " when received message notification");
                            }
                        }
                    } catch (InterruptedException e) {
                        if (e instanceof InterruptedException) {
                            if (serverlog.isDebugEnabled()) {
                                serverlog.debug("ClusterMember " + clusterName + ";" + serverName + "' SenderThread is interrupted.");
                            } else {
                                serverlog.error(e);
                            }
                            continue;
                        }
                    }
                }// end of synchronized (lockForSend) {

                // The heartbeat refresh runs only when the queue yields nothing after a wait, and
                // at most once per heartBeatInterval: the local member refreshes the cluster's
                // member list, and a remote member refreshes its own status.
                if (processMessage()) continue;
                // 如果没有消息可发，每5秒刷新一下集群成员的活动状态
                long now = System.currentTimeMillis();
                long interval = now - lastRefreshTime;
                if (interval > heartBeatInterval) {
                    lastRefreshTime = now;
                    if (isSelf) {
                        MBeanClusterService.getInstance(clusterName).refreshClusterMembers();
                    } else {
                        refreshMemberStatus();
                    }

                }// end of if (interval > heartBeatInterval) {
            }// end of while (!stopped) {
        }// end of public void run() {

    }// end of class SenderThread extends Thread {

    /**
     * The local variable serverName is the event's server; this.serverName is the one this member
     * represents.
     */
    public void handleEvent(ServerLifecycleEvent event) {
        String serverName = event.getServerName();
        // event type 1: server started
        if (event.getEventType() == ServerLifecycleEvent.STARTED) {
            // Any STARTED event makes the local member refresh the cluster's member list,
            // whichever server started.
            if (isSelf) {
                MBeanClusterService.getInstance(clusterName).refreshClusterMembers();
            }
            // When this member's own server starts, queued messages are discarded, and after a 2 s
            // pause the member is marked active and started, so the SenderThread sends again.
            if (serverName.equals(this.serverName)) {
                synchronized (asyncMessagesQueue) {
                    this.asyncMessagesQueue.clear();
                }
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    // ignore
                }
                serverlog.info("memeber " + serverName + " started.");
                this.active = true;
                this.started = true;
            }
        // event type 2: server stopped
        } else if (event.getEventType() == ServerLifecycleEvent.STOPPED) {
            // Clearing _mbeans forces the next remote send to look up and probe the MBeans again;
            // queued messages are discarded.
            if (serverName.equals(this.serverName)) {
                serverlog.info("memeber " + serverName + " stopped.");
                _mbeans = null;
                this.active = false;
                this.started = false;
                synchronized (asyncMessagesQueue) {
                    this.asyncMessagesQueue.clear();
                }
            }
        }
    }

}
