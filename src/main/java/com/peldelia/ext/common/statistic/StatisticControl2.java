/*
 * Collects performance statistics in the background: callers wrap a unit of work with push and
 * pop, which only stamp a message with thread id and time and queue it. A daemon collector thread
 * drains the queue and pairs each pop with the latest push of the same thread through a per-thread
 * stack. It then updates three static per-type tables: running messages, longest executions and
 * most frequent names. Readers copy snapshots trimmed to the type's queue length. openStatistic
 * must be called first, since push and pop queue nothing while the open flag is false.
 */
package com.peldelia.ext.common.statistic;

import com.allavan.common.statistic.StatisticMessage;
import com.allavan.common.statistic.StatisticTypeManager;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.statistic.impl.StatisticMessageStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 性能统计控制句柄
 *
 */
public class StatisticControl2 {

	/**
	 * Per type, the longest finished executions in descending execute time, at most the type's
	 * queue length long; built in statisticExecuteTimeCount.
	 */
	private static Map<String, List<StatisticMessage>> executeTimeMap = new ConcurrentHashMap<String, List<StatisticMessage>>();
	/**
	 * Per type, messages keyed by name (with action or method appended for pageflow and service
	 * messages), each holding the number of pushes seen for that key.
	 */
	private static Map<String, Map<String, StatisticMessage>> frequencyMap = new ConcurrentHashMap<String, Map<String, StatisticMessage>>();
	/**
	 * Per type, messages pushed but not yet popped; an entry is removed when its matching pop is
	 * processed.
	 */
	private static Map<String, List<StatisticMessage>> runningsMap = new ConcurrentHashMap<String, List<StatisticMessage>>();	
	/**
	 * Filled by push and pop on caller threads and swapped out whole by the collector thread; adds
	 * and the swap both go through LOCK's write lock.
	 */
	private static List<StatisticMessage> willBeStatedMessages = new ArrayList<StatisticMessage>();	
	/**
	 * Written only by the statistic thread; each key list is changed and read under the lock of
	 * the type's frequency map.
	 */
	private static Map<String, List<String>> frequencySortedKeys = new ConcurrentHashMap<String, List<String>>();
	/**
	 * One stack per thread id, so the collector can match each pop to the most recent unmatched
	 * push from the same thread, which gives nesting by order.
	 */
	private static final Map<Long, StatisticMessageStack> threadStackes = new ConcurrentHashMap<Long,StatisticMessageStack>();
	/**
	 * Fair read-write lock; only its write lock is taken in this class, to guard adding to and
	 * swapping the pending queue.
	 */
	private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock(true);		
	private static boolean	isStatisticOpen = false;
	private static StatisticThread statisticThread = null;
	
	/**
	 * Synchronized with closeStatistic so that at most one collector thread is started per open;
	 * calling it while already open does nothing. Old statistics are cleared before the new thread
	 * starts.
	 */
	public static synchronized void openStatistic(){
		if(!isStatisticOpen){
			isStatisticOpen = true;
			clear();
			statisticThread = new StatisticThread();
			statisticThread.setName("StatisticThread");
			statisticThread.setDaemon(true);
			statisticThread.start();
		}
	}

	/**
	 * The flag is cleared first so push and pop stop queuing. The collector leaves its loop when
	 * it next checks its exit flag, and then all tables and per-thread stacks are emptied.
	 */
	public static synchronized void closeStatistic(){
		isStatisticOpen = false;
		if ( statisticThread != null ) {
			statisticThread.exit();
			statisticThread = null;
		}
		clear();
		threadStackes.clear();
	}
	
	public static void clear() {
		clearByExecuteTime();
		clearByFrequency();
		clearRunningObjects();
	}

	public static void clear(String typeName) {
		clearRunningObjects(typeName);
		clearByFrequency(typeName);
		clearByExecuteTime(typeName);
	}
	
	/**
	 * Copies the type's running list under its lock, then sets each message's elapsed time to now
	 * minus its begin time. The elapsed time is written on the shared message objects themselves.
	 * Returns an empty list for an unknown type.
	 */
	public static List<StatisticMessage> getRunningObjects(String typeName) {
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();
		long currentTime = System.currentTimeMillis();
		List<StatisticMessage> tmp = runningsMap.get(typeName);
		if ( tmp != null ) {
			synchronized (tmp) {
				result.addAll(tmp);
			}
		}
		for (StatisticMessage message:result) {
			message.setElapsedTime(currentTime - message.getBeginTime());
		}	
		return result;
	}		
	
	/**
	 * Returns up to the type's queue length messages in descending count order, read through the
	 * sorted key list. The result is empty if the collector has not yet counted an open push of
	 * this type.
	 */
	public static List<StatisticMessage> getRunCount(String typeName) {
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();		
		int queueLength = StatisticTypeManager.getInstance().getQueueLength(typeName);
		List<String> sortedKeys = frequencySortedKeys.get(typeName);
		if ( sortedKeys == null ) {
			return result;
		}
		Map<String, StatisticMessage> messages = frequencyMap.get(typeName);
		if ( messages != null ) {
			synchronized (messages) {
				for (String key:sortedKeys) {
					result.add(messages.get(key));
				}
			}
		}
		// subList gives a view of the first queueLength entries; e.g. 25 tracked names with queue
		// length 10 give the top 10.
		int size = result.size();
		if(size > queueLength){
			result = result.subList(0, queueLength);
		}
		return result;
	}
	/**
	 * Snapshot of the longest executions, already held in descending order by the collector; it is
	 * cut again to the current queue length.
	 */
	public static List<StatisticMessage> getRunTime(String typeName) {
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();
			List<StatisticMessage> tmp = executeTimeMap.get(typeName);
			if ( tmp != null ) {
				synchronized (tmp) {
					result.addAll(tmp);
				}
			}
		int queueLength = StatisticTypeManager.getInstance().getQueueLength(typeName);
		int size = result.size();
		if(size > queueLength){
			result = result.subList(0, queueLength);
		}
		return result;
	}
	
	/**
	 * @param message StatisticMessage
	 */
	public static void push(StatisticMessage message){
		// Only stamps the message and queues it. The stack, running list and counts are updated
		// later on the collector thread, so reads can lag behind recent calls.
		if(isStatisticOpen){
			message.setThreadId(Thread.currentThread().getId());
			message.setPush(true);
			message.setPop(false);
			message.setBeginTime(System.currentTimeMillis());
			//交给后台统计线程
			LOCK.writeLock().lock();
			willBeStatedMessages.add(message);
			LOCK.writeLock().unlock();
		}
	}
	
	public static void pop(){
		if(isStatisticOpen){
			long threadId = Thread.currentThread().getId();
			// The pop marker carries no name or type, only the thread id and end time; the
			// collector takes the type from the message it pops off that thread's stack.
			StatisticMessage messageLabel = new StatisticMessage();
			messageLabel.setThreadId(threadId);
			messageLabel.setPop(true);
			messageLabel.setPush(false);
			messageLabel.setEndTime(System.currentTimeMillis());
			
			//推送出去，交给后台统计线程
			LOCK.writeLock().lock();
			willBeStatedMessages.add(messageLabel);
			LOCK.writeLock().unlock();
		}
	}
	
	
	/**
	 * Clearing the running lists, here and in the typed overload, leaves the per-thread stacks in
	 * place, so later pops still find their pushes.
	 */
	public static void clearRunningObjects() {
		runningsMap.clear();
	}


	public static void clearByFrequency() {
		frequencyMap.clear();
		frequencySortedKeys.clear();
	}


	public static void clearByExecuteTime() {
		executeTimeMap.clear();
	}


	public static void clearRunningObjects(String typeName) {
		runningsMap.remove(typeName);
	}


	/**
	 * Removes the counts and their sorted key list together, since getRunCount looks the sorted
	 * keys up in the count map.
	 */
	public static void clearByFrequency(String typeName) {
		frequencyMap.remove(typeName);
		frequencySortedKeys.remove(typeName);
	}


	public static void clearByExecuteTime(String typeName) {
		executeTimeMap.remove(typeName);
	}
	
	/**
	 * @return 是否已经开启统计
	 */
	public static boolean isStatisticOpen() {
		return isStatisticOpen;
	}


	/**
	 * Changes only the flag checked by push and pop; unlike openStatistic and closeStatistic, it
	 * neither starts nor stops the collector thread nor clears any table.
	 */
	public static void setStatisticOpen(boolean isOpen) {
		isStatisticOpen = isOpen;
	}


	/**
	 * Single consumer of the pending queue; every entry added to the three per-type tables and to
	 * the per-thread stacks is added on this thread.
	 */
	static final class StatisticThread extends Thread {
		private static final Logger logger = TraceLoggerFactory.getLogger(StatisticThread.class);
		/**
		 * Volatile so that the request from closeStatistic is seen by the loop on its next check.
		 */
		volatile boolean exit = false;
		public void exit() {
			this.exit = true;
		}
		
		public void run() {
			while(!exit){
				try {
					//如果没有待统计的对象处理，就休眠100毫秒
					if(willBeStatedMessages.size() == 0){
						Thread.currentThread().sleep(100);
					}

					//读取所有的待统计对象，清空原来的统计队列
					List<StatisticMessage> messages;
					// Swapping in a fresh list, rather than copying, keeps the lock held only
					// briefly; push and pop add to the new list while this batch is processed.
					LOCK.writeLock().lock();
					messages = willBeStatedMessages;
					willBeStatedMessages = new ArrayList<StatisticMessage>();
					LOCK.writeLock().unlock();
					
					//开始筛选，是否要为该对象创建统计链表
					for (StatisticMessage message:messages){
						// Messages are handled in queue order, so a thread's push is on its stack
						// before that thread's later pop is handled.
						if(message.isPop()){
							StatisticMessageStack stack = StatisticControl2.threadStackes.get(message.getThreadId());
							// A pop with no matching push, such as one whose push came before the
							// collector was opened, is dropped.
							if(stack == null || stack.peek() == null){
								continue;
							}
							//进行类型判断，类型不对就不进行统计
							String type = stack.peek().getType();
							// Openness is read from the frame being closed, before it is popped. A
							// closed type is still popped and removed from its running list, but
							// it gets no execute-time entry.
							boolean isOpen = StatisticTypeManager.getInstance().isOpen(type);
							
							StatisticMessage popMsg = stack.pop();
							if(popMsg != null){
								popMsg.setEndTime(message.getEndTime());
								type = popMsg.getType();
								List<StatisticMessage> runnings = StatisticControl2.runningsMap.get(type);
								if(runnings != null){
									synchronized (runnings) {
										runnings.remove(popMsg);
									}
								}
							}
							//是否要进行统计
							if(!isOpen){
								continue;
							}
							statisticExecuteTimeCount(popMsg);
						}else if(message.isPush()){
							String type = message.getType();
							boolean isOpen = StatisticTypeManager.getInstance().isOpen(type);
							
							StatisticMessageStack stack = StatisticControl2.threadStackes.get(message.getThreadId());
							if(stack == null){
								stack = new StatisticMessageStack();
								StatisticControl2.threadStackes.put(message.getThreadId(), stack);
							}
							// Every frame goes on the stack so that its pop stays paired with it;
							// only open types are recorded.
							stack.push(message);
							//是否要进行统计
							if(!isOpen){
								continue;
							}
							
							List<StatisticMessage> runnings = StatisticControl2.runningsMap.get(type);
							if(runnings == null){
								runnings = new ArrayList<StatisticMessage>();
								StatisticControl2.runningsMap.put(type, runnings);
							}
							synchronized (runnings) {
								runnings.add(message);
							}
							//correct for frequency statistic
							statisticFrequencyCount(message);
						}else{
							// Any throwable, this one included, ends work on the current batch:
							// the catch below logs it, the rest of the batch is dropped, and the
							// loop goes on with the next batch.
							throw new IllegalArgumentException("why do this switch. not pop,not push.");
						}
					}
				} catch (Throwable e) {
					logger.error(e);
				}
			}
		}
		
		/**
		 * 统计运行时间最久的对象
		 * @param message StatisticMessage
		 */
		private void statisticExecuteTimeCount(StatisticMessage message) {
			// Keeps the list in descending execute time, inserting after entries with an equal
			// time, then drops the tail. E.g. queue length 3, times [900, 500, 200] and a new 600:
			// the scan stops at index 1, giving [900, 600, 500, 200], which is cut to [900, 600,
			// 500].
			String type = message.getType();
			int maxLength = StatisticTypeManager.getInstance().getQueueLength(type);
			List<StatisticMessage> list = StatisticControl2.executeTimeMap.get(type);
			if(list == null){
				list = new ArrayList<StatisticMessage>(maxLength);
				StatisticControl2.executeTimeMap.put(type, list);
			}
			long executeTime = message.getExecuteTime();
			int i = 0;
			for(;i < list.size(); i++){
				if(executeTime <= list.get(i).getExecuteTime()){
					// continue
				}else{
					// break
					break;
				}
			}
			synchronized (list) {
				list.add(i, message);
				while(list.size() > maxLength){
					list.remove(list.size() - 1);
				}
			}
		}
		
		/**
		 * 统计一段时间内运行次数最多的对象
		 * @param message StatisticMessage
		 */
		private void statisticFrequencyCount(StatisticMessage message) {
			String type = message.getType();
			String name = message.getName();
			int maxLength = StatisticTypeManager.getInstance().getQueueLength(type);
			// Pageflow and service messages are counted per name plus action or method, so one
			// service with two methods gives two entries; other types are counted per name alone.
			if(message instanceof PageflowStatisticMessage){
				name = ((PageflowStatisticMessage)message).getName() + ((PageflowStatisticMessage)message).getAction();
			}
			else if(message instanceof ServiceStatisticMessage){
				name = ((ServiceStatisticMessage)message).getName() + ((ServiceStatisticMessage)message).getMethodName();
			}
			
			Map<String, StatisticMessage> frequencyList = StatisticControl2.frequencyMap.get(type);
			if(frequencyList == null){
				frequencyList = new HashMap<String, StatisticMessage>(maxLength);
				StatisticControl2.frequencyMap.put(type, frequencyList);				
			}
			
			StatisticMessage hasSaveMessage = frequencyList.get(name);
			if(hasSaveMessage == null){
				// New names are taken only while fewer than 20 times the queue length are tracked.
				// E.g. queue length 10 caps the map at 200 names, and any further new name is not
				// counted at all.
				if(frequencyList.size() < maxLength * 20){
					synchronized (frequencyList) {
						frequencyList.put(name, message);
					}
					message.setCount(1);
					hasSaveMessage = message;
				}
			}else{
				long hasSavedCount = hasSaveMessage.getCount();
				// The count stops at Long.MAX_VALUE instead of wrapping to a negative value.
				if(hasSavedCount != Long.MAX_VALUE){
					hasSaveMessage.setCount(hasSavedCount + 1);
				}
			}
			//如果统计队列中最多只有20个队列最长度的队列，
			//新来的对象已经不在排名略前的位置
			if(hasSaveMessage == null){
				return;
			}
			
			List<String> sortedKeys = StatisticControl2.frequencySortedKeys.get(type);
			if(sortedKeys == null){
				sortedKeys = new LinkedList<String>();
				StatisticControl2.frequencySortedKeys.put(type, sortedKeys); 
			}			

			//将该统计对象按顺序进行插入
			int i = 0;
			for(;i < sortedKeys.size(); i++){
				StatisticMessage msg = frequencyList.get(sortedKeys.get(i));
				if(hasSaveMessage.getCount() <= msg.getCount()){
					// continue
				}else{
					// break
					break;
				}
			}
			synchronized (frequencyList) {
				sortedKeys.add(i, name);
			
				// A name seen before is still in the list further down, and searching from the end
				// back to i finds that old copy first. E.g. [A 5, B 3, C 3] with C raised to 4: i
				// is 1, the list becomes [A, C, B, C], and the old C at index 3 is removed,
				// leaving [A, C, B].
				if(hasSaveMessage.getCount() > 1){
					//删除当前对象原来所在位置
					for(int j = sortedKeys.size() - 1; j >= i; j--){
						if(name.equals(sortedKeys.get(j))){
							sortedKeys.remove(j);
							break;
						}
					}
				}
			}
		}
	}
}
