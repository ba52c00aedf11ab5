/*
 * Keeps one started JGroups channel and RPC dispatcher per protocol stack configuration, with
 * LocalClusterTargetRegistry as the object that serves incoming calls. getInstance creates and
 * starts a service the first time a configuration is requested, and destroy stops all of them and
 * forgets them. invokeCallMethodInCluster runs a method on the local registry first, then sends
 * the same call to remote members through callRemoteMethods. It turns every received answer into
 * Response objects tagged with the answering node's IP and port. invokeHasClusterTarget asks all
 * members which of them host a given cluster name, giving the destination list for later calls.
 */
package com.peldelia.common.cache.impl.cluster;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.cache.impl.CacheHelper;
import com.peldelia.ext.system.cluster.Response;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.blocks.MethodCall;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.stack.IpAddress;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.jgroups.util.Util;

/**
 * JGroups服务。
 */
public class JGroupsService {
	
	// *****************************************************************************
    // Constants
    // *****************************************************************************
	
	private static Logger log = LogFactory.getLogger(JGroupsService.class);
	
	/** 维护多个集群微核的map. <group-config-path, JGroupsService> */
	private static Map<String, JGroupsService> jGroupServiceMap = new ConcurrentHashMap<String, JGroupsService>();

	// *****************************************************************************
	// Property
	// *****************************************************************************

	private RpcDispatcher rpc;
	private Channel channel;
	/**
	 * Protocol stack configuration, where a blank value means JChannel's default stack; it is also
	 * the key under which this instance is stored in jGroupServiceMap.
	 */
	private String protocolStackConfig;
	
	/**
	 * jGroup是否已经启动。
	 */
	private boolean isStarted = false;
	
	// *****************************************************************************
	// Initialization
	// *****************************************************************************

	/**
	 * 私有构造器.
	 * @param gConfig 配置文件
	 */
	private JGroupsService(String gConfig) {
		// The config must be set before start, which reads it to build the channel; a failed start
		// throws out of the constructor, so nothing is put into the map.
		protocolStackConfig = gConfig;
		start();
	}

	/**
	 * 单例.
	 * @param clusterConfig 集群配置
	 * @return JGroups服务
	 */
	public static JGroupsService getInstance(String clusterConfig) {
		// The lock-free get serves existing instances, and the second get under the map lock lets
		// two threads asking for the same config create only one service; a null config cannot be
		// used because ConcurrentHashMap rejects null keys.
		JGroupsService jGroup = jGroupServiceMap.get(clusterConfig);
		if (jGroup == null) {
			synchronized (jGroupServiceMap) {
				jGroup = jGroupServiceMap.get(clusterConfig);
				if (jGroup == null) {
					jGroup = new JGroupsService(clusterConfig);
					jGroupServiceMap.put(clusterConfig, jGroup);
				}
			}
		}
		return jGroup;
	}
	
	/**
	 * 关闭jgroup
	 */
	public static void destroy() {
		// Stops each service and then empties the map, so a later getInstance builds and starts a
		// fresh service.
		for (JGroupsService service : jGroupServiceMap.values()) {
			service.stop();
		}
		jGroupServiceMap.clear();
	}

	// *****************************************************************************
	// Methods
	// *****************************************************************************

	/**
	 * 启动jgroups.
	 */
	public void start() {
		// Guarded by isStarted, so the constructor's call and later calls such as
		// JGroupsClusterCaller.start connect the channel only once.
		if (!isStarted) {
			try {
				if (StringUtil.isNullOrBlank(protocolStackConfig)) {
					channel = new JChannel();
				} else {
					channel = new JChannel(protocolStackConfig);
				}
				// LocalClusterTargetRegistry is the dispatcher's server object, and both
				// marshallers are UseMarshaller, so requests and responses are written by Util and
				// read by ClusterUtil.
				rpc = new RpcDispatcher(channel, null, null, LocalClusterTargetRegistry.getInstance());
				rpc.setRequestMarshaller(UseMarshaller.instance);
				rpc.setResponseMarshaller(UseMarshaller.instance);
				// Channel.LOCAL false keeps this node from receiving its own messages, so remote
				// calls skip the local registry; invokeCallMethodInCluster calls that registry
				// directly instead.
				channel.setOpt(Channel.LOCAL, false);	// 这里是否取消local
				String channelName = CacheHelper.getChannelName();
				// Every service joins the group named by CacheHelper.getChannelName, whichever
				// stack configuration it uses.
				channel.connect(channelName);
				log.debug("JChannel connected to " + channelName);
				rpc.start();
				log.debug(rpc.getName() + "[" + rpc.getChannel().getLocalAddress() + "] started.");
			} catch (ChannelException e) {
				log.error("JGroups Service start error, clusterConfig is [{0}].", new Object[] { protocolStackConfig }, e);
				// On failure the channel is closed and isStarted stays false, so a later start
				// retries from the beginning.
				if (channel != null) {
					channel.close();
				}
				throw new RuntimeException(e);
			}
			isStarted = true;
		}
	}

    /**
     * Pairs Util.objectToByteBuffer for writing with ClusterUtil.objectFromByteBuffer for reading,
     * so payloads are decoded by ClusterUtil's type tags.
     */
    public static class UseMarshaller implements RpcDispatcher.Marshaller {
    	private static UseMarshaller instance = new UseMarshaller();
        
        public Object objectFromByteBuffer(byte[] buf) throws Exception {
        	return ClusterUtil.objectFromByteBuffer(buf);
        }

        public byte[] objectToByteBuffer(Object obj) throws Exception {
        	return Util.objectToByteBuffer(obj);
        }
    }
                     
	/** jgroups结束. */
	private void stop() {
		// Tears down only a service that was started; within this class it is reached only through
		// destroy.
		if (isStarted) {
			rpc.stop();
			log.debug(rpc + " started.");
			channel.close();
			log.debug("JChannel " + channel.getClusterName() + " closed.");
		}
	}
	
	// **********************************************************************
    //	public method
    // **********************************************************************
	
	/**
	 * 返回具有集群名的集群成员.
	 * @param clusterName 集群名
	 * @return 具有集群名的集群成员地址集合
	 */
	public Vector<Address> invokeHasClusterTarget(String clusterName) {
		Vector<Address> dests = new Vector<Address>();
		
		MethodCall method_call = new MethodCall(LocalClusterTargetRegistry.METHOD_HAS_CLUSTER_TARGET, new Object[] {clusterName}, new Class[] { String.class });
		// Null destinations address every member, and GET_ALL waits up to DEFAULT_CHECK_TIMEOUT
		// (1000 ms) for all replies; the size check is skipped for this small request.
		RspList rspList = callRemoteMethods(null, method_call, GroupRequest.GET_ALL, DEFAULT_CHECK_TIMEOUT, false);
		for (Address addr : rspList.keySet()) {
            Rsp response = rspList.get(addr);
            if (response.wasReceived()) {
            	Object ret = response.getValue();
            	// A member counts only if its reply was received and is Boolean true; for example,
            	// of three members answering true, false and nothing, one address is returned.
            	if (ret != null && ret instanceof Boolean && ((Boolean) ret).booleanValue()) {
            		dests.add(addr);
            	}
            }
        }
		return dests;
	}
	
	/** 在此集群上，执行此方法。 */
	public List<Response> invokeCallMethodInCluster(Vector<Address> dests, boolean isSync,	long timeout, 
			String clusterName,	String selfTargetName, Method method, Object[] args) {
		List<Response> responseList = new ArrayList<Response>();
		if (method == null) return responseList;
		
		// 先本地缓存
		IpAddress localAddr = (IpAddress) channel.getLocalAddress();
		// The local registry is called with true as the final flag, while remote members are sent
		// the same call with false.
		List<Response> localRespList = LocalClusterTargetRegistry.getInstance().callMethodInCluster(clusterName, selfTargetName, method.getName(), 
				method.getParameterTypes(), args, true);

		// Local responses are tagged with this node's own channel address, so each Response shows
		// which node produced it.
		String localIP = localAddr.getIpAddress().getHostAddress();
		int localPort = localAddr.getPort();
		for (Response response : localRespList) {
			response.setIp(localIP);
			response.setPort(localPort);
			response.setLocal(true);
		}
		responseList.addAll(localRespList);
		
		// The method travels by name and parameter types rather than as a Method object, and each
		// receiving node's registry runs it as callMethodInCluster.
		MethodCall method_call = new MethodCall("callMethodInCluster", new Object[] {clusterName, selfTargetName, method.getName(),
				method.getParameterTypes(), args, false }, new Class[] { String.class, String.class, String.class,
				Class[].class, Object[].class, boolean.class });
		// GET_NONE does not wait for replies, so in asynchronous mode only entries marked as
		// received are used below.
		RspList rspList = callRemoteMethods(dests, method_call, isSync ? GroupRequest.GET_ALL
						: GroupRequest.GET_NONE, timeout, true);
		
		for (Address addr : rspList.keySet()) {
            Rsp rsp = rspList.get(addr);
            if (rsp.wasReceived()) {
            	// 返回结果: Throwable, List<Response> 或其他值
            	String ip = ((IpAddress) addr).getIpAddress().getHostAddress();
            	int port = ((IpAddress) addr).getPort();
            	
            	Object ret = rsp.getValue();
            	log.debug("Reveive from " + addr + ": " + ret);
            	try {
	            	// A remote exception becomes a Response carrying the Throwable; a List is
	            	// taken as that node's own Response list, and each element is re-tagged with
	            	// the sender's address; any other value is wrapped as a single Response.
	            	if (ret instanceof Throwable) {
	            		Response response = new Response();
	            		response.setIp(ip);
	            		response.setPort(port);
	            		response.setThrowable((Throwable) ret);
	            		response.setLocal(false);
	            		responseList.add(response);
	            	} else if (ret instanceof List) {
	            		List resplist = (List) ret;
	            		for (Object resp : resplist) {
	            			// A list element that is not a Response throws ClassCastException,
	            			// which the catch logs; the rest of that node's list is dropped, but
	            			// elements already added remain.
	            			Response resp2 = (Response) resp;
	            			resp2.setIp(ip);
	            			resp2.setPort(port);
	            			resp2.setLocal(false);
	            			responseList.add(resp2);
	            		}
	            	} else {
	            		Response response = new Response();
	        			response.setIp(ip);
	            		response.setPort(port);
	        			response.setValue(ret);
	        			response.setLocal(false);
	        			responseList.add(response);
	            	}
            	} catch (Exception e) {
            		log.error(e);
            	}
            }
        }
		
		return responseList;
	}
	
	//	 *****************************************************************************
    // inner method
    // *****************************************************************************
    
	/** 1048576 byte = 1024kb = 1M. */
	private static int BYTE_1_M = 1 * 1024 * 1024;
	
	/**
	 * Used only for membership checks; method calls use the timeout passed in by the caller.
	 */
	private static final long DEFAULT_CHECK_TIMEOUT = 1000;
	
	/** 调用远程JGroups机器的方法. */
    private RspList callRemoteMethods(Vector<Address> dests, MethodCall method_call, int mode, long timeout, boolean isNeedCheckSize) {
    	// When the check is on, the call is serialized once more just to measure it; calls over
    	// 1048576 bytes are logged as a warning but still sent, e.g. a 1.5 MB argument array warns
    	// and proceeds.
    	if (isNeedCheckSize) {
		    // 检查byte. objectToByteBuffer序列化之后的对象. 标出风险, 不进行干预
		    try {
		    	int bufLength = Util.objectToByteBuffer(method_call).length;
		    	if ((bufLength > BYTE_1_M) && log.isWarnEnabled()) {
				    log.warn("Warning: Remote call method[{0}] params length overflow 1MB, its length is {1}byte, params is {2}.", 
				    		new Object[] {method_call.getName(), bufLength, StringUtil.concat(method_call.getArgs()) });
				} 
		    } catch (Exception e) {
		    	log.error(e);
		    }
		}
    	
    	// Replies are only logged here, with exceptions at error level and suspected or missing
    	// replies at debug; the full list is returned unchanged for the caller to interpret.
    	RspList rspList = rpc.callRemoteMethods(dests, method_call, mode, timeout);
        for (Rsp rsp : rspList.values()) {
        	if (rsp.wasReceived() && rsp.getValue() != null && rsp.getValue() instanceof Throwable) {
        		log.error("Remote call error.", (Throwable) rsp.getValue());
        	}
            if (rsp.wasSuspected() || !rsp.wasReceived()) {
            	log.debug("Remote call error: {0}.", new Object[] {rsp});
            }
        }
        return rspList;
    }
    
    // *****************************************************************************
    // getter/setter
    // *****************************************************************************
    
    public String getProtocolStackConfig() {
		return protocolStackConfig;
	}

}
