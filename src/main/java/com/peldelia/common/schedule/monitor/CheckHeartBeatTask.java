/*
 * Timer task that lets one node among several take control of scheduling. The control record is
 * the single EOS_QRTZ_SCHEDULER row with VALIDATEFLAG 1. grabCtrlRight first checks without a lock
 * whether this node already owns that row or whether the row's heartbeat is older than the dead
 * time line. It then locks the row inside a transaction and checks again. If still allowed, it
 * writes this node as owner and archives the previous owner as a history row. The hr field carries
 * the row read by checkCtrlRight into insertHistoryRecord, so a check must run before each insert.
 */
package com.peldelia.common.schedule.monitor;

import com.allavan.common.connection.ConnectionHelper;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.TransactionManagerFactory;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.schedule.util.ScheduleCommonUtil;
import com.peldelia.ext.data.sdo.DataUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimerTask;

/**
 * 每隔一段时间检测当前中心控制节点的心跳频率
 */
public abstract class CheckHeartBeatTask extends TimerTask {
	/**
	 * Logger for this class
	 */
	private static Logger log = TraceLoggerFactory.getLogger(CheckHeartBeatTask.class);
	/**检测是否争取控制权sql*/
	private static final String CHECK_CTRL_RIGHT_SQL = "SELECT * FROM EOS_QRTZ_SCHEDULER WHERE VALIDATEFLAG =1;";
	/**节点争取控制权时往数据库更新数据的sql*/
	private static final String UPDATE_CTRL_RIGHT_SQL = "UPDATE EOS_QRTZ_SCHEDULER SET STATUS=?,NODE=?,HEARTBEATTIME=?,VALIDATETIME=? WHERE VALIDATEFLAG =1;";
	/**争取控制权是校验控制记录的sql*/
	private static final String LOCK_RECORD_SQL = "UPDATE EOS_QRTZ_SCHEDULER SET VALIDATEFLAG =1 WHERE UUID='SCHEDULE_CTRL';";
	/**持久化历史控制记录的sql*/
	private static final String INSERT_HISTORYRECORD_SQL = "INSERT INTO EOS_QRTZ_SCHEDULER(UUID,SCHEDULER,NODE,STATUS,HEARTBEATTIME,VALIDATEFLAG,VALIDATETIME,INVALIDATETIME) VALUES(?,?,?,?,?,?,?,?);";
	/**用于存储历史控制权节点的记录*/
	private HistoryRecord hr = new HistoryRecord();

	/**
	 * 如果当前节点为管理控制节点，调用这个方法
	 */
	protected abstract void doHandle();

	@Override
	public void run() {
		// Once control is taken this task cancels itself so it stops polling, then hands over to
		// the subclass. Errors are logged, not thrown, so the timer lives on to the next check.
		try {
			if (grabCtrlRight()) {
				cancel();
				doHandle();
			}
		} catch (RuntimeException e) {
			log.error("Check heartbeat error!", e);
		}
	}

	/**
	 * 检测当前节点是否可以取得控制权
	 * 
	 * @param currentServerName
	 * @return
	 */
	private boolean checkCtrlRight(String currentServerName) {
		boolean result = false;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		// hbt stays 0 when no control row is found. currenttime - hbt is then the whole epoch time
		// in milliseconds, far beyond the default dead time line of 120000, so the node may take
		// control.
		long hbt = 0;
		conn = ConnectionHelper.getConnection();
		try {
			stmt = conn.createStatement();
			stmt.execute(CHECK_CTRL_RIGHT_SQL);
			rs = stmt.getResultSet();
			if (rs.next()) {
				hr.setUuid(rs.getString("uuid"));
				hr.setScheduler(rs.getString("scheduler"));
				hr.setNode(rs.getString("node"));
				hr.setHeartBeatTime(rs.getBigDecimal("heartbeattime"));
				// Status and validate flag are set to 2 for the archived copy. The history row
				// written from hr therefore does not match the VALIDATEFLAG = 1 queries that find
				// the control row.
				hr.setStatus(new BigDecimal(2));
				hr.setValidateFlag(new BigDecimal(2));
				hr.setValidateTime(rs.getTimestamp("validatetime"));
				hbt = hr.getHeartBeatTime().longValue();
			}
			long currenttime = System.currentTimeMillis();
			long deadtimeline = SchduleConfigValues.getInstance().getDeadTimeLine();
			// Example with the default 120000 ms: a heartbeat stamped at 1000000 counts as dead
			// from a current time of 1120001 on. A node whose name equals the recorded owner
			// passes at any age, which lets a restarted owner take its place back.
			if (StringUtil.equal(hr.getNode(), currentServerName) || (currenttime - hbt) > deadtimeline) {
				result = true;
			}
		} catch (SQLException e) {
			result = false;
			throw new EOSRuntimeException(e);
		} finally {
			ScheduleCommonUtil.close(rs);
			ScheduleCommonUtil.close(stmt);
			ScheduleCommonUtil.close(conn);
		}
		return result;
	}

	/**
	 * Checks if is self.
	 * 
	 * @param currentServerName
	 *            the current server name
	 * 
	 * @return always false
	 */
	private boolean isSelf(String currentServerName) {
		return false;
	}

	/**
	 * 当前节点争取控制权
	 * 
	 * @return
	 */
	private boolean grabCtrlRight() {
		boolean result = false;
		// This first check runs outside any transaction and only filters. Nodes that fail it never
		// touch the lock statement.
		if (checkCtrlRight(ScheduleCommonUtil.getServerName())) {
			ITransactionManager txManager = TransactionManagerFactory.getTransactionManager();
			Connection conn = null;
			PreparedStatement ps = null;
			Statement lockstmt = null;
			try {
				txManager.begin();

				conn = ConnectionHelper.getConnection();
				lockstmt = conn.createStatement();
				// The control row is updated before the re-check. In a database that holds row
				// locks until commit, two nodes that both passed the first check then re-check and
				// write ownership one after the other, and the second sees the first one's fresh
				// heartbeat.
				lockstmt.executeUpdate(LOCK_RECORD_SQL);
				if (checkCtrlRight(ScheduleCommonUtil.getServerName())) {
					ps = conn.prepareStatement(UPDATE_CTRL_RIGHT_SQL);
					ps.setBigDecimal(1, new BigDecimal(1));
					ps.setString(2, ScheduleCommonUtil.getServerName());
					// The heartbeat is stored as epoch milliseconds in the same unit that
					// checkCtrlRight subtracts and that UpdateHeartBeatTask writes.
					ps.setBigDecimal(3, new BigDecimal(System.currentTimeMillis()));
					ps.setTimestamp(4, new Timestamp(new Date().getTime()));
					ps.executeUpdate();
					result = true;
					// The insert uses hr as filled by the re-check, so the history row describes
					// the owner being replaced, not this node.
					insertHistoryRecord();
				}

				txManager.commit();
			} catch (Exception e) {
				// also a failed history insert: the transaction must not stay on the timer thread
				result = false;
				txManager.rollback();
				throw new EOSRuntimeException(e);
			} finally {
				ScheduleCommonUtil.close(ps);
				ScheduleCommonUtil.close(lockstmt);
				ScheduleCommonUtil.close(conn);
			}
		}
		return result;
	}

	/**
	 * 持久化历史控制记录
	 */
	private void insertHistoryRecord() {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		conn = ConnectionHelper.getConnection();
		try {
			ps = conn.prepareStatement(INSERT_HISTORYRECORD_SQL);
			ps.setString(1, DataUtil.createID());
			ps.setString(2, hr.getScheduler());
			ps.setString(3, hr.getNode());
			ps.setBigDecimal(4, hr.getStatus());
			ps.setBigDecimal(5, hr.getHeartBeatTime());
			ps.setBigDecimal(6, hr.getValidateFlag());
			ps.setTimestamp(7, hr.getValidateTime());
			// INVALIDATETIME gets the moment of takeover, while VALIDATETIME keeps the time the
			// old owner took control.
			ps.setTimestamp(8, new Timestamp(new Date().getTime()));
			ps.execute();
			log.info("Old master " + hr.getNode() + " has exited.");
		} catch (SQLException e) {
			throw new EOSRuntimeException(e);
		} finally {
			ScheduleCommonUtil.close(rs);
			ScheduleCommonUtil.close(ps);
			ScheduleCommonUtil.close(conn);
		}
	}
}
