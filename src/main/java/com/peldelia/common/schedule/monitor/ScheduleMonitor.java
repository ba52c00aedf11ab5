/*
 * Singleton that starts and stops this node's part in shared scheduling. start creates the default
 * scheduler, then puts a CheckHeartBeatTask on a single Timer to poll for control. When that task
 * wins, its doHandle schedules the UpdateHeartBeatTask on the same timer, marks this node master
 * and starts the scheduler. stop cancels the timer and, only on the master, stops the scheduler.
 * The synchronized running flag makes repeated start or stop calls do nothing.
 */
package com.peldelia.common.schedule.monitor;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.peldelia.common.schedule.impl.SchedulerCache;
import com.peldelia.common.schedule.util.ScheduleCommonUtil;

import java.util.Timer;

public class ScheduleMonitor {
	private static Logger log = TraceLoggerFactory.getLogger(ScheduleMonitor.class);
	private static ScheduleMonitor instance = new ScheduleMonitor();
	private Timer heartBeatTimer;
	private boolean isMaster;

	private ScheduleMonitor() {
	}

	public boolean isMaster() {
		return isMaster;
	}

	public void setMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}

	public static ScheduleMonitor getInstance() {
		return instance;
	}

	private void startCheckHeartBeatTask() {
		heartBeatTimer = new Timer();
		// The first poll comes after 1000 ms, then one every check period, 60000 ms by default.
		// doHandle runs on the timer thread.
		heartBeatTimer.schedule(new CheckHeartBeatTask() {
			@Override
			protected void doHandle() {
				startUpdateHeartBeatTask();
				setMaster(true);
				log.info("Current Schedule Server is :" + ScheduleCommonUtil.getServerName());
				startScheduler();
			}

		}, 1000, SchduleConfigValues.getInstance().getCheckHeartBeatPeriod());
	}

	private void startUpdateHeartBeatTask() {
		// purge clears the check task, which has already cancelled itself, from the queue.
		// Heartbeats begin after 1000 ms on the same single timer thread, so none runs before
		// doHandle returns.
		heartBeatTimer.purge();
		heartBeatTimer.schedule(new UpdateHeartBeatTask(), 1000, SchduleConfigValues.getInstance().getUpdateHeartBeatPeriod());
	}

	private boolean running = false;

	public synchronized boolean start() {
		if (!running) {
			try {
				// The control table is made with the default scheduler's tables, so that scheduler
				// is created (not started) before the first check.
				SchedulerCache.getSchedulerInstance("default").getSchedulerInstance();
			} catch (Exception e) {
				log.error("Default scheduler init error!", e);
			}
			startCheckHeartBeatTask();
			running = true;
			log.info(ScheduleCommonUtil.getServerName() + "Schedule Monitor Service Started!");
		}
		return running;
	}

	public synchronized boolean stop() {
		if (running) {
			running = false;
			if (isMaster) {
				ScheduleCommonUtil.stopScheduler();
			}
			// Cancelling the timer also ends the heartbeats, so another node can take control once
			// the stored stamp passes the dead time line.
			heartBeatTimer.cancel();
			log.info(ScheduleCommonUtil.getServerName() + "Schedule Monitor Server Stopped!");
		}
		return !running;
	}

	/**
	 * 启动调度主节点
	 */
	private void startScheduler() {
		long begin = System.currentTimeMillis();
		log.trace("AppScheduleStartupRuntimeListener start begin.");

		try {
			ScheduleCommonUtil.startScheduler();
		} catch (Throwable e) {
			throw new EOSRuntimeException(e);
		}

		log.trace("AppScheduleStartupRuntimeListener start end.({0})", new Object[] { System.currentTimeMillis() - begin });
	}
}
