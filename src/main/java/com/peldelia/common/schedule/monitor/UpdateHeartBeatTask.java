/*
 * Timer task that runs on the master node and writes the current time, in epoch milliseconds, into
 * the heartbeat column of the VALIDATEFLAG 1 control row. Each run uses its own transaction and
 * connection. Other nodes' CheckHeartBeatTask then sees a recent stamp and leaves control alone.
 */
package com.peldelia.common.schedule.monitor;

import com.allavan.common.connection.ConnectionHelper;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.TransactionManagerFactory;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.peldelia.common.schedule.util.ScheduleCommonUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.TimerTask;

/**
 * 当前节点被抢占为中心控制节点后，主动更新校验心跳
 */
public class UpdateHeartBeatTask extends TimerTask{
	private static Logger log = TraceLoggerFactory.getLogger(UpdateHeartBeatTask.class);
	private static final String UPDATE_HEARTBEATTIME_SQL = "update EOS_QRTZ_SCHEDULER set heartbeattime=? where validateflag =1;";
	@Override
	public void run() {
		ITransactionManager txManager = TransactionManagerFactory.getTransactionManager();
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			txManager.begin();
			
			conn = ConnectionHelper.getConnection();
			
			ps = conn.prepareStatement(UPDATE_HEARTBEATTIME_SQL);
			
			// The stamp must go unrefreshed for more than 120000 ms before another node may take
			// control. At the default 10000 ms update period that is twelve update periods.
			ps.setBigDecimal(1, new BigDecimal(System.currentTimeMillis()));
			ps.executeUpdate();
			conn.commit();
			
			txManager.commit();
		} catch (Exception e) {
			// Logged and rolled back rather than thrown, which would end the timer and every later
			// heartbeat with it.
			log.error("Update heartbeat error!", e);
			if (txManager != null) {
				txManager.rollback();
			}
		}finally {
			ScheduleCommonUtil.close(ps);
			ScheduleCommonUtil.close(conn);
		}
	}

	
}
