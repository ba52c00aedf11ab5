package com.peldelia.common.schedule.impl;

import org.quartz.StatefulJob;

/**
 * The job of stateful tasks: Quartz never runs two of them for one task at once.
 */
public class StatefulTaskExecuteJob extends TaskExecuteJob implements StatefulJob {
}
