package com.allavan.common.statistic;

import com.peldelia.common.statistic.impl.IConst;

import java.io.Serializable;

/**
 * One statistic type: its name, display name, open flag and queue length (the number of
 * messages kept in its tables).
 */
public class StatisticTypeModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String displayName;

	private boolean open;

	private int queueLength;

	/**
	 * Any status other than the open constant, including null, gives a closed type; putting the
	 * constant on the left keeps a null status from throwing.
	 */
	public StatisticTypeModel(String name, String displayName, String status, int queueLength) {
		this.name = name;
		this.displayName = displayName;
		this.open = IConst.STATISTIC_STATUS_OPEN.equals(status);
		this.queueLength = queueLength;
	}

	public String getName() {
		return name;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public void open() {
		this.open = true;
	}

	public void close() {
		this.open = false;
	}

	/**
	 * The status follows the open flag: "open" or "close".
	 */
	public String getStatus() {
		return open ? IConst.STATISTIC_STATUS_OPEN : IConst.STATISTIC_STATUS_CLOSE;
	}

	public int getQueueLength() {
		return queueLength;
	}

	/**
	 * No range check here; the limits are applied by the type manager and the config handler.
	 */
	public void setQueueLength(int queueLength) {
		this.queueLength = queueLength;
	}
}
