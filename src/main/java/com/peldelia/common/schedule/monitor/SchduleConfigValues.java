package com.peldelia.common.schedule.monitor;

import com.allavan.foundation.eoscommon.ConfigurationUtil;

import commonj.sdo.DataObject;

import org.apache.commons.lang.StringUtils;

/**
 * Single shared holder of scheduler monitor settings; the defaults stand until load is called.
 */
public class SchduleConfigValues {
	/**module name*/
	public static String MODULE = "Schedule";
	/**group name*/
	public static String GROUP = "Default";
	/**是否自动启动Schedule Monitor配置项*/
	public static String ISSTART = "IsSchedulerStart";
	/**检测心跳频率配置项*/
	public static String CHBP = "CheckHeartBeatPeriod";
	/**更新校验心跳配置项*/
	public static String UHBP = "UpdateHeartBeatPeriod";
	/**校验心跳周期的时间窗口*/
	public static String DTL = "DeadTimeLine";
	/**是否启动Schedule Monitor*/
	private boolean isStarted;
	/**检测心跳频率默认时间间隔*/
	private long checkHeartBeatPeriod = 60000;
	/**更新校验心跳默认时间间隔*/
	private long updateHeartBeatPeriod = 10000;
	/**校验心跳周期的时间窗口，默认为两分钟*/
	private long deadTimeLine = 120000;
	/**group name*/
	private String groupName;
	/**module name*/
	private String moduleName;
	/**自己的一个实例*/
	private static SchduleConfigValues instance = new SchduleConfigValues();

	private SchduleConfigValues() {
	}

	/**
	 * Checks if is started.
	 * 
	 * @return true, if is started
	 */
	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Sets the checks if is started.
	 * 
	 * @param isStarted
	 *            the new checks if is started
	 */
	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

	/**
	 * Gets the check heart beat period.
	 * 
	 * @return the check heart beat period
	 */
	public long getCheckHeartBeatPeriod() {
		return checkHeartBeatPeriod;
	}

	/**
	 * Sets the check heart beat period.
	 * 
	 * @param checkHeartBeatPeriod
	 *            the new check heart beat period
	 */
	public void setCheckHeartBeatPeriod(long checkHeartBeatPeriod) {
		this.checkHeartBeatPeriod = checkHeartBeatPeriod;
	}

	/**
	 * Gets the update heart beat period.
	 * 
	 * @return the update heart beat period
	 */
	public long getUpdateHeartBeatPeriod() {
		return updateHeartBeatPeriod;
	}

	/**
	 * Sets the update heart beat period.
	 * 
	 * @param updateHeartBeatPeriod
	 *            the new update heart beat period
	 */
	public void setUpdateHeartBeatPeriod(long updateHeartBeatPeriod) {
		this.updateHeartBeatPeriod = updateHeartBeatPeriod;
	}

	/**
	 * Gets the name of the group.
	 * 
	 * @return the name of the group
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Sets the group name.
	 * 
	 * @param groupName
	 *            the new group name
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Gets the name of the module.
	 * 
	 * @return the name of the module
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * Sets the module name.
	 * 
	 * @param moduleName
	 *            the new module name
	 */
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * Gets the dead time line.
	 * 
	 * @return the dead time line
	 */
	public long getDeadTimeLine() {
		return deadTimeLine;
	}

	/**
	 * Sets the dead time line.
	 * 
	 * @param deadTimeLine
	 *            the new dead time line
	 */
	public void setDeadTimeLine(long deadTimeLine) {
		this.deadTimeLine = deadTimeLine;
	}

	/**
	 * 获取自己的一个实例
	 * 
	 * @return instance
	 */
	public static SchduleConfigValues getInstance() {
		return instance;
	}

	/**
	 * 将用户配置信息加载进来
	 */
	public void load() {

		DataObject config = ConfigurationUtil.getUserConfigMultiValue(new String[] { 
				MODULE, GROUP, ISSTART, 
				MODULE, GROUP, CHBP,
				MODULE, GROUP, UHBP,
				MODULE, GROUP, DTL});

		// Reads in the same module, group, key triples as the request below.
		setStarted(config.getBoolean(ISSTART));
		// Each interval is replaced only when configured and non-empty, otherwise the default
		// remains; a non-numeric value throws NumberFormatException.
		if (StringUtils.isNotEmpty(config.getString(CHBP))) {
			this.setCheckHeartBeatPeriod(Long.parseLong(config.getString(CHBP)));
		}
		if (StringUtils.isNotEmpty(config.getString(UHBP))) {
			this.setUpdateHeartBeatPeriod(Long.parseLong(config.getString(UHBP)));
		}
		if (StringUtils.isNotEmpty(config.getString(DTL))) {
			this.setDeadTimeLine(Long.parseLong(config.getString(DTL)));
		}
	}
}
