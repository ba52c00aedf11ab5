/*
 * Keeps one service per cluster name and, for that cluster, a list of reachable ClusterMember
 * connections, including this server's own self member. start() builds the list from the domain's
 * servers and then tells other applications and servers, on a background thread, to add or refresh
 * this server. stop() tears the members down and lets a later start() rebuild them.
 * invokeCallMethodInCluster sends one ClusterMessage to the started members, queuing it in async
 * mode or waiting on each active member in sync mode. Methods that read or change the members list
 * lock on it, and the started flag is guarded by the service's own lock.
 */
package com.peldelia.common.cache.impl.cluster.mbeannotify;

import com.allavan.runtime.core.ApplicationContext;
import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.common.cache.impl.cluster.LocalClusterTargetRegistry;
import com.peldelia.ext.system.cluster.Response;
import com.peldelia.ext.system.cluster.ServerLifecycleListenerManager;
import com.peldelia.ext.system.helper.ApplicationHelper;
import com.peldelia.ext.system.helper.DomainHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 集群Cache对象集合，管理每个集群Cache与其远程Property之间通信
 * 
 */
public class MBeanClusterService {

    private static Logger serverlog = LogFactory.getLogger(MBeanClusterService.class);

    /**
     * getInstance creates under the class lock, so each name gets one service.
     */
    private static Map<String, MBeanClusterService> clusterServices = new ConcurrentHashMap<String, MBeanClusterService>();

    /**
     * Five is only the starting capacity. Duplicates are kept out with contains, so they depend on
     * ClusterMember.equals.
     */
    private ArrayList<ClusterMember> members = new ArrayList<ClusterMember>(5);

    /**
     * Set by initClusterMembers when this server joins its own cluster and cleared by stop; it
     * stays null when there is no local target for the cluster or the connection check fails.
     */
    private ClusterMember selfMember;

    private String clusterName;

    /**
     * Read and set under the lock of this service.
     */
    private Boolean started = Boolean.FALSE;

    /**
     * This server's name after mapping localserver to __AdminServer; it is the sender of every
     * outgoing ClusterMessage and one of the names refreshClusterMember treats as self.
     */
    private String serverName;

    /**
     * 获取某个集群的cache对象集合管理器实例
     * 
     * @param clusterName
     * @return
     */
    public static synchronized MBeanClusterService getInstance(String clusterName) {
        MBeanClusterService instance = clusterServices.get(clusterName);
        if (instance == null) {
            instance = new MBeanClusterService(clusterName);
            clusterServices.put(clusterName, instance);
        }
        return instance;
    }

    /**
     * A lookup without the lock that never creates, so callers that use it, such as the message
     * consumer, drop messages for clusters that have no service.
     */
    public static MBeanClusterService getExistedInstance(String clusterName) {
        return clusterServices.get(clusterName);
    }

    /**
     * A new service joins nothing; members are built only when start() runs.
     */
    public MBeanClusterService(String clusterName) {
        this.clusterName = clusterName;
        serverName = DomainHelper.getCurrentServer().getName();
        // 取得本地服务器名后，需要转成__AdminServer,这样可以比较统一
        // 避免由于服务器启动方式的不同，出现同一个应用，一会叫localserver，一会叫__AdminServer的问题
        if (serverName.equals("localserver")) {
            serverName = "__AdminServer";
        }
    }

    public void start() {
        synchronized (this) {
            // The check and the later set happen under one lock, so concurrent calls initialise
            // once; if initClusterMembers throws, started stays false and the next start retries.
            if (started) {
                return;
            }
            initClusterMembers();
            // 第一次启动服务时候，要通知其他应用缓存
            notifyOtherMembers();
            started = true;
        }
        serverlog.info("Cluster " + clusterName + "'s MBenaClusterService started");
    }

    public void stop() {
        // started is set back to false, so a later start() joins the members again.
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
        }
        // Each member is stopped and removed as a lifecycle listener, undoing the registration
        // made when it was added.
        synchronized (members) {
            for (ClusterMember member : members) {
                member.stop();
                ServerLifecycleListenerManager.getRegistry().unregisterServerLifecycleListener(member);
            }
            members.clear();
            // With selfMember null the consumer drops incoming async messages until the next
            // start.
            selfMember = null;
        }
        serverlog.info("Cluster " + clusterName + "'s MBenaClusterService stopped");
    }

    /**
     * 停止所有集群服务(缓存全部销毁时调用).
     */
    public static void destroyAll() {
        // Every service is stopped before the map is cleared, so afterwards getExistedInstance
        // returns null and getInstance builds fresh services.
        for (MBeanClusterService service : clusterServices.values()) {
            service.stop();
        }
        clusterServices.clear();
    }

    public boolean isStarted() {
        synchronized (this) {
            return started;
        }
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void initClusterMembers() {
        ServerModel currentServer = DomainHelper.getCurrentServer();
        // 重新判断本服务实例的状态
        // 如果本机是集群成员，就加入
        // 否则不加入
        if (!LocalClusterTargetRegistry.getInstance().hasClusterTarget(clusterName)) {
        } else {
            // Only the self member carries the application name and is created with isSelf true.
            ClusterMember member = validateClusterMemberAndJoin(true, currentServer.getName(), currentServer.getIp(),
                    currentServer.getAdminPort(), clusterName);
            if (member != null) {
                this.selfMember = member;
            }
        }

        // 遍历其他成员，判断是否可以访问，如果可以，就加入
        List<ServerModel> allOtherServers = DomainHelper.getDomain().getServers();
        // On the admin server every active domain server is tried with no skip for the current
        // one; the contains check decides whether it is added again.
        if (currentServer.isAdminServer()) {
            // 本服务是管理服务，需要尽快找到管理服务
            for (ServerModel server : allOtherServers) {
                if (server.isActive()) {
                    validateClusterMemberAndJoin(false, server.getName(), server.getIp(), server.getAdminPort(),
                            clusterName);
                }
            }
        } else {
            // 本服务不是管理服务，需要尽快以管理服务状态为准
            for (ServerModel server : allOtherServers) {
                // Other servers skip themselves here because the self member was handled above.
                if (DomainHelper.isCurrentServer(server)) {
                    continue;
                } else {
                    if (server.isActive()) {
                        validateClusterMemberAndJoin(false, server.getName(), server.getIp(), server.getAdminPort(),
                                clusterName);
                    }
                }
            }
            if (DomainHelper.isAdminServerActive()) {
                // The admin server is joined under the fixed name with the address from
                // ServerContext, and only when DomainHelper reports it active.
                validateClusterMemberAndJoin(false, "__AdminServer", ServerContext.getInstance().getAdminServerIP(),
                        ServerContext.getInstance().getAdminServerPort(), clusterName);
            }
        }
    }

    // 控制其他集群成员也加入
    public void notifyOtherMembers() {
        // A new thread per call does all the notifying, so exceptions thrown here never reach
        // start().
        new Thread(new Runnable() {
            public void run() {
                String currentAppName = ApplicationContext.getInstance().getAppName();
                ServerModel currentServer = DomainHelper.getCurrentServer();
                ApplicationModel[] apps = ApplicationHelper.listApplications();
                // 本服务器上其他应用的MBEAN加入
                for (int i = apps.length - 1; i >= 0; i--) {
                    if (!apps[i].getName().equals(currentAppName)) {
                        // Other applications on this server are reached through this server's own
                        // ip and admin port; the current application is skipped.
                        ClusterMessageConsumerMBean mbean = ClusterMBeanHelper.retrievMBean(currentServer.getIp(),
                                currentServer.getAdminPort(), apps[i].getName());
                        if (mbean != null) {
                            // On the receiving side clusterMemberStartupNotify adds this server to
                            // its service if missing and then refreshes it.
                            mbean.clusterMemberStartupNotify(clusterName, currentServer);
                        }
                    }
                }
                // 其他所有服务下同一应用实例MBEAN加入
                ServerModel[] servers = DomainHelper.listServers();
                for (ServerModel server : servers) {
                    // Compared by raw server name, not the mapped one.
                    if (server.getName().equals(currentServer.getName())) {
                        // 这是本服务器，不用通知了，因为同一MBEAN服务器已经通知过了
                        continue;
                    }
                    List<ClusterMessageConsumerMBean> mbeans = ClusterMBeanHelper.retrievMBeans(server.getIp(),
                            server.getAdminPort());
                    // A null or empty result is taken to mean the server is offline, and it is
                    // skipped.
                    if (mbeans == null || mbeans.size() == 0) {
                        // 源服务器已经不在线了，不用再通知
                        continue;
                    }
                    for (ClusterMessageConsumerMBean mbean : mbeans) {
                        mbean.clusterMemberStartupNotify(clusterName, currentServer);
                    }
                }
                // 如果是管理服务进程模式启动，还要通知管理服务进程本身的MBEAN
                if (ServerContext.getInstance().getStartupMode() == 2) {
                    List<ClusterMessageConsumerMBean> mbeans = ClusterMBeanHelper.retrievMBeans(ServerContext
                            .getInstance().getAdminServerIP(), ServerContext.getInstance().getAdminServerPort());
                    if (mbeans == null || mbeans.size() == 0) {
                        // 管理服务器已经不在线了，不用再通知
                        return;
                    }
                    for (ClusterMessageConsumerMBean mbean : mbeans) {
                        mbean.clusterMemberStartupNotify(clusterName, currentServer);
                    }
                }
            }
        }).start();
    }

    /**
     * 获取自身集群成员内容
     * 
     * @return
     */
    public ClusterMember getSelfMember() {
        return selfMember;
    }

    public void addClusterMember(String serverName) {
        ClusterMember member = null;
        ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
        // The context class loader is switched to ClusterMember's loader while the member is
        // built, checked and started, and it is restored before both returns.
        Thread.currentThread().setContextClassLoader(ClusterMember.class.getClassLoader());
        // admin采用了特殊IP
        if (serverName.equals("__AdminServer")) {
            // __AdminServer is not looked up in the domain; its address comes from ServerContext.
            String ip = ServerContext.getInstance().getAdminServerIP();
            int port = ServerContext.getInstance().getAdminServerPort();
            // Members made here get no application name, and setSelf and setActive are not called
            // on them, unlike in validateClusterMemberAndJoin.
            member = new ClusterMember(clusterName, serverName, ip, port, null);
        } else {
            ServerModel server = DomainHelper.getServer(serverName);
            // An unknown server name is ignored.
            if (server == null) {
                Thread.currentThread().setContextClassLoader(savedClassLoader);
                return;
            }
            member = new ClusterMember(clusterName, serverName, server.getIp(), server.getAdminPort(), null);
        }

        // As in validateClusterMemberAndJoin, the check-and-add locks members.
        synchronized (members) {
            if (!members.contains(member)) {
                // 对member对象进行判断，看是否能够链接上
                if (member.validateClusterMember()) {
                    // 可以探测连接，说明这个集群成员还是可以用的
                    members.add(member);
                    if (serverlog.isInfoEnabled()) {
                        serverlog.info("Add cluster member " + member);
                    }
                    member.start();
                    ServerLifecycleListenerManager.getRegistry().registerServerLifecycleListener(member);
                }
            }
        }
        Thread.currentThread().setContextClassLoader(savedClassLoader);
    }

    public void refreshClusterMember(String serverName) {
        ServerModel currentServer = DomainHelper.getCurrentServer();
        ClusterMember foundMember = null;
        // The current server's own name, raw or normalised ("__AdminServer" only on the admin
        // server itself), maps to selfMember, which may be null.
        if (serverName.equals(currentServer.getName()) || serverName.equals(this.serverName)) {
            foundMember = selfMember;
        } else {
            // Any other name is matched exactly against the non-self members.
            synchronized (members) {
                for (ClusterMember member : members) {
                    if (member.isSelf()) {
                        continue;
                    }
                    if (member.getServerName().equals(serverName)) {
                        foundMember = member;
                        break;
                    }
                }
            }
        }
        if (foundMember != null) {
            // Refreshing means running the connection check again; its result is ignored and the
            // member stays in the list either way.
            foundMember.validateClusterMember();
        }
    }

    /**
     * 验证集群成员是否还有效，如果还有效则将其加入
     * 
     * @param isSelf
     * @param serverName
     * @param ip
     * @param port
     * @param clusterName
     * @return
     */
    private ClusterMember validateClusterMemberAndJoin(boolean isSelf, String serverName, String ip, int port,
            String clusterName) {
        if (serverName.equals("localserver")) {
            // So a domain server named localserver is stored and found as __AdminServer, e.g.
            // getClusterMember("__AdminServer") returns it.
            serverName = "__AdminServer";
        }
        ClusterMember member = null;
        if (isSelf) {
            member = new ClusterMember(clusterName, serverName, ip, port, ApplicationContext.getInstance().getAppName());
        } else {
            member = new ClusterMember(clusterName, serverName, ip, port, null);
        }
        member.setSelf(isSelf);
        // Members start out active; refreshClusterMembers later sets the flag from the domain's
        // server state.
        member.setActive(true);

        synchronized (members) {
            if (members.contains(member) == false) {
                // 对member对象进行判断，看是否能够链接上
                if (member.validateClusterMember()) {
                    // 可以探测连接，说明这个集群成员还是可以用的
                    members.add(member);
                    if (serverlog.isInfoEnabled()) {
                        serverlog.info("Add cluster member " + member);
                    }
                    member.start();
                    ServerLifecycleListenerManager.getRegistry().registerServerLifecycleListener(member);
                    // Only a newly added member is returned; an equal existing member or a failed
                    // check gives null, and initClusterMembers then leaves selfMember as it was.
                    return member;
                }
            }
        }
        return null;
    }

    public ClusterMember getClusterMember(String serverName) {
        synchronized (members) {
            for (ClusterMember member : members) {
                // The first exact name match wins, the self member included.
                if (member.getServerName().equals(serverName)) {
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * 更新集群成员列表，对于新加入集群成员进行连接，对已经死去的集群成员标记为不活动
     * 
     */
    public void refreshClusterMembers() {
        // Rescans the domain: unknown active servers are joined, known non-self members take the
        // server's active state, and no member is ever removed here.
        List<ServerModel> allServers = DomainHelper.getDomain().getServers();
        for (ServerModel server : allServers) {
            ClusterMember member = getClusterMember(server.getName());
            if (member == null) {
                if (server.isActive()) {
                    validateClusterMemberAndJoin(false, server.getName(), server.getIp(), server.getAdminPort(),
                            clusterName);
                }
            } else if (member.isSelf()) {
                // The self member's active flag is never changed by the rescan.
                continue;
            } else {
                if (server.isActive()) {
                    if (member.isActive() == false) {
                        member.setActive(true);
                    }
                } else {
                    if (member.isActive()) {
                        member.setActive(false);
                    }
                }
            }
        }

        // 如果本机本身不是管理服务，而管理服务也是cache成员
        // 也需要维护管理服务状态
        if (!DomainHelper.getCurrentServer().isAdminServer()) {
            // Away from the admin server, the admin member is tracked by its fixed name, and its
            // flag follows isAdminServerActive.
            ClusterMember member = getClusterMember("__AdminServer");
            if (member == null) {
                if (DomainHelper.isAdminServerActive()) {
                    validateClusterMemberAndJoin(false, "__AdminServer", ServerContext.getInstance().getAdminServerIP(),
                            ServerContext.getInstance().getAdminServerPort(), clusterName);
                }
            } else {
                if (DomainHelper.isAdminServerActive()) {
                    if (member.isActive() == false) {
                        member.setActive(true);
                    }
                } else {
                    if (member.isActive()) {
                        member.setActive(false);
                    }
                }
            }
        }
    }

    /**
     * 向集群成员发送同步或异步消息
     * 
     * @param isSync
     * @param timeout
     * @param selfTargetName
     * @param method
     * @param args
     * @return
     */
    public List<Response> invokeCallMethodInCluster(boolean isSync, long timeout, String selfTargetName, Method method,
            Object[] args) {
        List<Response> responseList = new ArrayList<Response>();

        if (method == null) {
            // A null method sends nothing and gives an empty list.
            return responseList;
        }

        // One message object is shared by every member's send or queue.
        ClusterMessage message = new ClusterMessage(serverName, isSync, clusterName, selfTargetName, method, args);
        // The members are copied under the lock, so a concurrent add or stop does not disturb the
        // loop, and no lock is held while the messages are sent.
        ClusterMember[] memberArray;
        synchronized (members) {
            memberArray = members.toArray(new ClusterMember[members.size()]);
        }
        for (ClusterMember member : memberArray) {
            // Members not yet started are skipped in both modes.
            if (member.isStarted()) {
                // In async mode the message is queued on every started member, active or not, and
                // the returned list stays empty.
                if (!isSync) {
                    // 异步消息，先放入消息队列，然后立即返回
                    member.addAsyncMessageToSend(message);
                } else {
                    // 同步方式调用，需要根据成员状态决定是否发送
                    if (member.isActive()) {
                        // 如果存活，直接发送同步消息,同步返回结果
                        List<Response> memberResponses = member.sendMessage(message);
                        // The responses of the active members are joined in member order, and a
                        // null answer adds nothing; e.g. two active members returning one response
                        // each give a list of two.
                        if (memberResponses != null) {
                            responseList.addAll(memberResponses);
                        }
                    } else {
                        // An inactive member is logged and skipped in sync mode, so the call still
                        // returns the other members' responses.
                        serverlog.error("Sync message " + message + " failed to send,due to member is not active");
                    }
                }
            }
        }
        return responseList;
    }

    public List<ClusterMember> getMembers() {
        // Returns the live list, not a copy; code that iterates it while members are added or
        // stopped must hold its lock, as the methods here do.
        return members;
    }

}
