/*
 * Binds the schedule monitor to the runtime lifecycle: start loads the monitoring configuration
 * and starts the monitor only when it reports enabled, while stop always stops the monitor and
 * traces the elapsed time.
 */
package com.peldelia.ext.common.schedule.startup;

import com.allavan.runtime.core.IRuntimeListener;
import com.allavan.runtime.core.RuntimeEvent;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.schedule.monitor.SchduleConfigValues;
import com.peldelia.common.schedule.monitor.ScheduleMonitor;

/**
 * 
 * Title: Schedule启动监听类
 * Description:
 * <pre>
 * 应用启动时监听，开启调度监控线程。
 * </pre>
 *
 */
public class AppScheduleStartupRuntimeListener implements IRuntimeListener {

	private static Logger log = TraceLoggerFactory.getLogger(AppScheduleStartupRuntimeListener.class);

	/**
	 * load runs first so that isStarted reads the freshly loaded configuration.
	 */
	public void start(RuntimeEvent event) {
		// 调度监控配置初始化
		SchduleConfigValues.getInstance().load();
		// 运行时开启监控
		if (SchduleConfigValues.getInstance().isStarted()) {
			ScheduleMonitor.getInstance().start();
		}
	}

	/**
	 * Stops the monitor even if start never launched it.
	 */
	public void stop(RuntimeEvent event) {
		long begin = System.currentTimeMillis();
		log.trace("AppScheduleStartupRuntimeListener stop begin.");
		// 运行时停止监控
		ScheduleMonitor.getInstance().stop();
		log.trace("AppScheduleStartupRuntimeListener stop end.({0})",
				new Object[] { System.currentTimeMillis() - begin });
	}

}
