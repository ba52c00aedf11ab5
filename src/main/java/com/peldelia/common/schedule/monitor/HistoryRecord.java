/*
 * Holds one control row of EOS_QRTZ_SCHEDULER in memory. CheckHeartBeatTask reads the row into it
 * and later writes it back as a history copy. It is a plain mutable bean with no checks, and being
 * package-private it is visible only inside the monitor package.
 */
package com.peldelia.common.schedule.monitor;

import java.math.BigDecimal;
import java.sql.Timestamp;

class HistoryRecord {
	private String uuid;
	private String scheduler;
	private String node;
	/**
	 * CheckHeartBeatTask sets status and validateFlag to 2 before archiving, whatever the database
	 * held.
	 */
	private BigDecimal status;
	/**
	 * Heartbeat in epoch milliseconds. It is subtracted from the current time to judge whether the
	 * owner is still alive.
	 */
	private BigDecimal heartBeatTime;
	private BigDecimal validateFlag;
	private Timestamp validateTime;
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getScheduler() {
		return scheduler;
	}
	public void setScheduler(String scheduler) {
		this.scheduler = scheduler;
	}
	public String getNode() {
		return node;
	}
	public void setNode(String node) {
		this.node = node;
	}
	public BigDecimal getStatus() {
		return status;
	}
	public void setStatus(BigDecimal status) {
		this.status = status;
	}
	public BigDecimal getHeartBeatTime() {
		return heartBeatTime;
	}
	public void setHeartBeatTime(BigDecimal heartBeatTime) {
		this.heartBeatTime = heartBeatTime;
	}
	public BigDecimal getValidateFlag() {
		return validateFlag;
	}
	public void setValidateFlag(BigDecimal validateFlag) {
		this.validateFlag = validateFlag;
	}
	public Timestamp getValidateTime() {
		return validateTime;
	}
	public void setValidateTime(Timestamp validateTime) {
		this.validateTime = validateTime;
	}
	
}
