/*
 * Collects timing and count statistics for nested units of work and aggregates them on a
 * background daemon thread. Callers wrap each unit in push and pop; push timestamps the message,
 * puts it on a per-thread StatisticMessageStack and, for types StatisticTypeManager reports open,
 * lists it as running. pop takes it off the stack, drops it from the running list and, for open
 * types, appends it to a shared bounded buffer and wakes the worker. The worker drains that buffer
 * into a per-type list sorted by execute time and a per-type map of counts by name. push and pop
 * do nothing until openStatistic has run.
 */
package com.peldelia.common.statistic.impl;

import com.allavan.common.statistic.StatisticMessage;
import com.allavan.common.statistic.StatisticTypeManager;
import com.peldelia.ext.common.statistic.PageflowStatisticMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 控制统计信息的核心类.通过内部使用 Thread 类使得将消息的处理异步化
 */
@Deprecated
public final class StatisticControl {
	/**
	 * 保存以执行时间排序的信息
	 */
	private static Map<String, List<StatisticMessage>> executeTimeMap = new ConcurrentHashMap<String, List<StatisticMessage>>();

	/**
	 * 保存每次执行的次数信息
	 */
	private static Map<String, Map<String, StatisticMessage>> frequencyMap = new ConcurrentHashMap<String, Map<String, StatisticMessage>>();

	/**
	 * 正在运行的对象
	 */
	private static Map<String, List<StatisticMessage>> runningsMap = new ConcurrentHashMap<String, List<StatisticMessage>>();

	/**
	 * Pending finished messages handed from pop to the worker thread; it is guarded by its own
	 * monitor, capped by dropping the oldest entry, and is also the wait/notify lock.
	 */
	private static final List<StatisticMessage> allMessages = new ArrayList<StatisticMessage>();

	/**
	 * setStatisticOpen changes only this flag, without starting or stopping the worker thread.
	 */
	private static boolean isStatisticOpen;

	/**
	 * 保存线程中的虚拟堆纼
	 */
	private static ThreadLocal<StatisticMessageStack> statisticStack = new ThreadLocal<StatisticMessageStack>() {
		// Each thread gets its own empty stack on first use, so nesting is tracked per thread.
		protected StatisticMessageStack initialValue() {
			return new StatisticMessageStack();
		}
	};

	private static StatisticThread statisticThread;

	public static void openStatistic() {
		// Only the first call after a close starts a worker; data collected earlier is cleared
		// first, so the new session starts empty.
		if (isStatisticOpen == false) {
			isStatisticOpen = true;
			clear();
			statisticThread = new StatisticThread();
			statisticThread.setDaemon(true);
			statisticThread.start();
		}
	}

	public static void closeStatistic() {
		isStatisticOpen = false;
		if (statisticThread != null) {
			statisticThread.exit();
			statisticThread = null;
		}
		// Only the calling thread's stack is replaced; stacks of other threads keep their
		// messages.
		statisticStack.set(new StatisticMessageStack());
		clear();
	}

	/**
	 * 清空所有记录统计信息
	 */
	public static void clear() {
		clearByExecuteTime();
		clearByFrequency();
		clearRunningObjects();
	}

	public static void clear(final String typeName) {
		clearRunningObjects(typeName);
		clearByFrequency(typeName);
		clearByExecuteTime(typeName);
	}

	public static List<StatisticMessage> getRunningObjects(final String typeName) {
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();
		long currentTime = System.currentTimeMillis();
		List<StatisticMessage> tmp = runningsMap.get(typeName);
		if (tmp != null) {
			// Copying under the list's monitor gives a consistent snapshot, since push and pop
			// lock the same list.
			synchronized (tmp) {
				result.addAll(tmp);
			}
		}
		for (StatisticMessage message : result) {
			// Elapsed time is written into the shared message objects, e.g. begin 1000 and now
			// 1250 gives 250.
			message.setElapsedTime(currentTime - message.getBeginTime());
		}
		return result;
	}

	public static List<StatisticMessage> getRunCount(final String typeName) {
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();
		int queueLength = StatisticTypeManager.getInstance().getQueueLength(typeName);
		Map<String, StatisticMessage> tmp = frequencyMap.get(typeName);
		if (tmp != null) {
			synchronized (tmp) {
				result.addAll(tmp.values());
			}
		}

		if (result.size() > 0) {
			// The first message serves as the comparator, so the order is whatever
			// StatisticMessage's compare defines.
			Collections.sort(result, result.get(0));
		}

		int size = result.size();
		if (size > queueLength) {
			// Keeps the last queueLength entries after sorting, e.g. 60 entries with a length of
			// 50 return indices 10 to 59 as a view of the copy.
			result = result.subList(size - queueLength, size);
		}
		return result;
	}

	public static List<StatisticMessage> getRunTime(final String typeName) {
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();
		List<StatisticMessage> tmp = executeTimeMap.get(typeName);
		if (tmp != null) {
			synchronized (tmp) {
				result.addAll(tmp);
			}
		}
		if (result.size() > 0) {
			Collections.sort(result, new ComparterByExecuteTime());
		}
		return result;
	}

	/**
	 * Every message is put on the stack so that each pop() stays paired with its push; only
	 * messages whose type is open are recorded.
	 */
	public static void push(final StatisticMessage message) {
		if (isStatisticOpen) {
			String type = message.getType();
			boolean isOpen = StatisticTypeManager.getInstance().isOpen(type);
			message.setBeginTime(System.currentTimeMillis());
			statisticStack.get().push(message);
			if (isOpen) {
				List<StatisticMessage> runnings = runningsMap.get(type);
				if (runnings == null) {
					runnings = new ArrayList<StatisticMessage>();
					// putIfAbsent keeps one list per type when two threads create it at once; the
					// losing thread adopts the winner's list.
					List<StatisticMessage> old = runningsMap.putIfAbsent(type, runnings);
					if (old != null) {
						runnings = old;
					}
				}
				synchronized (runnings) {
					runnings.add(message);
				}
			}
		}
	}

	public static void pop() {
		if (isStatisticOpen) {
			// The type is read from the top before popping, so the running list of that same
			// message is found.
			StatisticMessage topMessage = statisticStack.get().peek();
			if (topMessage != null) {
				String type = topMessage.getType();
				StatisticMessage message = statisticStack.get().pop();
				if (message != null) {
					List<StatisticMessage> runnings = runningsMap.get(type);
					if (runnings != null) {
						synchronized (runnings) {
							runnings.remove(message);
						}
					}
					// Messages of closed types leave the running list but are dropped here, so
					// they never reach the worker.
					if (!StatisticTypeManager.getInstance().isOpen(type)) {
						return;
					}
					synchronized (allMessages) {
						allMessages.add(message);
						// Past 100000 pending entries the oldest is removed, keeping memory
						// bounded when the worker falls behind.
						if(allMessages.size() > IConst.STATISTIC_ALLMESSAGES_LENGTH){
							allMessages.remove(0);
						}
						// Wakes the worker if it is waiting on an empty buffer.
						allMessages.notify();
					}
				}
			}
		}
	}

	public static void clearRunningObjects() {
		runningsMap.clear();
	}

	public static void clearByFrequency() {
		frequencyMap.clear();
	}

	public static void clearByExecuteTime() {
		executeTimeMap.clear();
	}

	public static void clearRunningObjects(final String typeName) {
		runningsMap.remove(typeName);
	}

	public static void clearByFrequency(final String typeName) {
		frequencyMap.remove(typeName);
	}

	public static void clearByExecuteTime(final String typeName) {
		executeTimeMap.remove(typeName);
	}

	public static boolean isStatisticOpen() {
		return isStatisticOpen;
	}

	public static void setStatisticOpen(boolean isOpen) {
		StatisticControl.isStatisticOpen = isOpen;
	}

	/**
	 * 统计处理线程
	 */
	static final class StatisticThread extends Thread {
		/**
		 * Volatile so the flag set by exit() from another thread is seen by the loop.
		 */
		volatile boolean exit = false;

		public void exit() {
			exit = true;
			interrupt();
		}

		public void run() {
			List<StatisticMessage> list = new ArrayList<StatisticMessage>();
			// exit() interrupts a thread blocked in wait(), so it stops without waiting for
			// another message.
			while (exit == false) {
				synchronized (allMessages) {
					while (allMessages.size() < 1 && exit == false) {
						try {
							allMessages.wait();
						} catch (InterruptedException e) {
							exit();
						}
					}
					// Draining into a local list lets the statistics be computed after the lock is
					// released, so pop is not blocked meanwhile.
					list.addAll(allMessages);
					allMessages.clear();
				}
				for (StatisticMessage message : list) {
					this.statisticExecuteTimeCount(message);
					this.statisticFrequencyCount(message);
				}
				list.clear();
			}
		}

		private void statisticExecuteTimeCount(final StatisticMessage message) {
			String type = message.getType();
			int maxLength = StatisticTypeManager.getInstance()
					.getQueueLength(type);
			List<StatisticMessage> list = executeTimeMap.get(type);
			if (list == null) {
				list = new LinkedList<StatisticMessage>();
				executeTimeMap.put(type, list);
			}
			long executeTime = message.getExecuteTime();
			// Finds the first entry with a larger execute time so equal times keep arrival order;
			// e.g. times [10, 20, 20, 30] and a new 20 insert at index 3.
			int i = 0;
			while (i < list.size()
					&& executeTime >= list.get(i).getExecuteTime()) {
				i++;
			}
			synchronized (list) {
				list.add(i, message);
				// Removing from the front drops the shortest times, so the list keeps the
				// maxLength slowest messages in ascending order.
				while (list.size() > maxLength) {
					list.remove(0);
				}
			}
		}

		private void statisticFrequencyCount(final StatisticMessage message) {
			String type = message.getType();
			String name = message.getName();
			// Page flow messages are counted by name plus action, so each action of one page gets
			// its own counter.
			if (message instanceof PageflowStatisticMessage) {
				name = ((PageflowStatisticMessage) message).getName()
						+ ((PageflowStatisticMessage) message).getAction();
			}
			Map<String, StatisticMessage> frequencyList = frequencyMap
					.get(type);
			if (frequencyList == null) {
				frequencyList = new HashMap<String, StatisticMessage>();
				frequencyMap.put(type, frequencyList);
			}
			StatisticMessage hasSaveMessage = frequencyList
					.get(name);
			if (hasSaveMessage == null) {
				synchronized (frequencyList) {
					frequencyList.put(name, message);
				}
				// The first message seen for a name becomes the stored counter and starts at 1;
				// later messages only raise its count.
				message.setCount(1L);
			} else {
				long hasSavedCount = hasSaveMessage.getCount();
				// 防止指定的key执行到Long.MAX_VALUE之后会计数溢出
				if (hasSavedCount != Long.MAX_VALUE) {
					hasSaveMessage.setCount(hasSavedCount + 1);
				}
			}
		}
	}

	/**
	 * 按执行时间排序
	 */
	static class ComparterByExecuteTime implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			// Objects that are not both StatisticMessage compare as equal.
			if (o1 instanceof StatisticMessage && o2 instanceof StatisticMessage) {
				if (((StatisticMessage) o1).getExecuteTime() > (((StatisticMessage) o2)
						.getExecuteTime()))
					return 1;
				else if (((StatisticMessage) o1).getExecuteTime() == (((StatisticMessage) o2)
						.getExecuteTime()))
					return 0;
				else
					return -1;
			} else
				return 0;
		}
	}
}
