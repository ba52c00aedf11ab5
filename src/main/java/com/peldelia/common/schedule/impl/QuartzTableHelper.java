/*
 * Creates and drops the Quartz scheduler tables in a named data source. Whether the tables exist
 * is tested by querying the prefixed LOCKS table. To create them, the bundled table definition and
 * initial-data script are copied to temporary files with the prefix token replaced, and a
 * table-creation method on another class is called by reflection; dropping works the same way with
 * a drop method. Creation runs inside a transaction begun with PROPAGATION_NOT_SUPPORTED, puts
 * back the connection's auto-commit setting and closes the connection. The temporary files are
 * deleted afterwards whether or not the call succeeded.
 */
package com.peldelia.common.schedule.impl;

import com.allavan.common.connection.ConnectionHelper;
import com.allavan.common.transaction.ITransactionDefinition;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.TransactionManagerFactory;
import com.allavan.system.utility.FilenameUtil;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.schedule.impl.base.MethodInvokerHelper;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.ext.infra.connection.ConnectionWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**   
 * 描述: Quartz表帮助类
 */
public class QuartzTableHelper {

  /**
   * {0} is replaced by the table prefix, so the prefix QRTZ_ gives SELECT 1 FROM QRTZ_LOCKS.
   */
  private static final String SELECT_QRTZ_TABLE_SQL = "SELECT 1 FROM {0}LOCKS";

	
	/**
	 * 用于检测表为qrtz是否存在
	 * @param conn 链接
	 * @param tablePrefix 表前缀
	 * @return 表存在返回true,其他情况，返回false;
	 */
	private static boolean isQuartzTableExisted(Connection conn,String tablePrefix){
        String checkSql = MessageFormat.format(SELECT_QRTZ_TABLE_SQL, tablePrefix);

        ResultSet rs=null;
        Statement statement=null;
        boolean isInformix=false;
        // Any failure, including a missing table, makes the check return false. An empty LOCKS
        // table still counts as existing, because only the success of the query matters.
        try{
            statement = conn.createStatement();
            String databaseProductName=getProductName(conn);
            // On Informix the isolation level is set to dirty read for the probe, and the finally
            // block sets it back to cursor stability. The flag is set only after that statement
            // succeeds, so an earlier failure skips the reset.
            if(databaseProductName.toLowerCase().indexOf("informix")!=-1) {
                statement.execute("SET ISOLATION TO DIRTY READ");
                isInformix=true;
            }
            rs= statement.executeQuery(checkSql);
        }catch (Throwable t) {
            return false;
        } finally {
            if(isInformix){
                try {
                    statement.execute("SET ISOLATION TO CURSOR STABILITY RETAIN UPDATE LOCKS");
                } catch (SQLException e) {
                    e.printStackTrace();  
                }
            }
            try {
                if(rs!=null)rs.close();
            } catch (Throwable e) {
            }
            try {
                if(statement!=null)statement.close();
            } catch (Throwable e) {
            }
        }
		return true;
	}
	
	
	private static final String QRTZ_TABLE_PREFIX_TOKEN = "@PREFIX_TOKEN@";
	
	private static final String QRTZ_TABLE_FILE_NAME = "quartz_table.hbm";
	
	private static final String QRTZ_TABLE_INIT_DATA_FILE_NAME = "quartz_table_init_data.sql";
	
	private static final String CURRENT_PATH = FilenameUtil.getPackagePath(QuartzTableHelper.class);
	/**
	 * 获得当前的Quartz定义的Hibernate文件
	 * @param fileName 获得文件的名称
	 */
	private static URL getCurrentDirURL(String fileName){
		return QuartzTableHelper.class.getClassLoader().getResource(CURRENT_PATH+fileName);
	}
	/**
	 * 解决HBM 用于创建表
	 * @param urlOld 旧文件URL
	 * @param fileNew 新生成的文件
	 * @param token 需要用prefix替换的Token
	 * @param replace 需要替换 的内容
	 * @throws IOException
	 */
	private static void createAndReplaceFile(URL urlOld,File fileNew,String token,String replace) throws IOException{
		InputStream in=null;
		OutputStream out=null ;
		try{
			in=urlOld.openStream();
			out = new FileOutputStream(fileNew);
			String old = IOUtils.toString(in);
			// replaceAll reads the token as a regular expression and the prefix as a replacement
			// pattern, in which $ and \ have special meaning. The IOUtils toString and write calls
			// used here use the platform default charset.
			old=old.replaceAll(token, replace);
			IOUtils.write(old, out);
			out.flush();
		}finally{
			try {
				if(null!=out){
					out.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if(null!=in){
					in.close();
				}
			} catch (Exception ignore) {
			}
		}
	}
	public static String getProductName(Connection conn)
			throws SQLException {
		try {
			// The wrapper's own getter is used first. If conn is not a ConnectionWrapper, the cast
			// throws and the JDBC metadata is read instead.
			return ((ConnectionWrapper) conn).getDatabaseProductName();
		} catch (Exception e) {

			return conn.getMetaData().getDatabaseProductName();
		}
	}
	
	public static int getMajorVersion(Connection conn)
			throws SQLException {
		try {
			return ((ConnectionWrapper) conn).getDatabaseMajorVersion();
		} catch (Exception e) {

			return conn.getMetaData().getDatabaseMajorVersion();
		}
	}
	
	/**
	 * 验证数据源的正确性并返回该数据源的连接
	 * @param datasourceName 数据源名称
	 * @throws SQLException 
	 * @throws NullPointerException 数据源名称为空时
	 * @throws IllegalArgumentException 数据源不存在时
	 */
	public static Connection checkDatasource(String datasourceName) throws SQLException{
		
		// A null or blank name throws NullPointerException, and a name unknown to DataSourceCache
		// throws IllegalArgumentException. Both checks happen before any connection is opened.
		if(StringUtil.isNullOrBlank(datasourceName)){
			throw new NullPointerException("DatasourceName is null");
		}
		if(DataSourceCache.getDataSource(datasourceName) ==null){
			throw new IllegalArgumentException(StringUtil.concat("DatasourceName[",datasourceName,"] is not exist!"));
		}
	
		return ConnectionHelper.getConnection(datasourceName);
		
	}
	
	public static void createQuartzTable(String datasourceName,String tablePrefix) throws Throwable{
		
		ITransactionManager txManager= null;
		txManager = TransactionManagerFactory.getTransactionManager();
		// The work runs under PROPAGATION_NOT_SUPPORTED, and the outer finally block commits. When
		// no transaction manager is available, both steps are skipped.
		if(null!=txManager){
			txManager.begin(ITransactionDefinition.PROPAGATION_NOT_SUPPORTED);
		}
		Connection conn = null;
		boolean autoCommit=false;
		try{
			conn = checkDatasource(datasourceName);

				// The original auto-commit value is saved so that the finally block can put it
				// back.
				autoCommit = conn.getAutoCommit();
			
				// This early return still runs the outer finally block: auto-commit is restored,
				// the connection is closed and the transaction is committed.
				if(isQuartzTableExisted(conn,tablePrefix)){
					return ;
				}
			URL createTableUrl = getCurrentDirURL(QRTZ_TABLE_FILE_NAME);
			// Temporary files go in the working directory. Each is named from the resource's base
			// name plus _tmp and the current milliseconds, such as quartz_table_tmp<millis>.hbm.
			File tempCreateFile = new File(QRTZ_TABLE_FILE_NAME.substring(0,QRTZ_TABLE_FILE_NAME.indexOf('.'))+"_tmp"+System.currentTimeMillis()+".hbm");
			URL initDataUrl = getCurrentDirURL(QRTZ_TABLE_INIT_DATA_FILE_NAME);
			File tempInitDataFile = new File(QRTZ_TABLE_INIT_DATA_FILE_NAME.substring(0,QRTZ_TABLE_INIT_DATA_FILE_NAME.indexOf('.'))+"_tmp"+System.currentTimeMillis()+".sql");
			try{
				tempCreateFile.createNewFile();
				tempInitDataFile.createNewFile();
				
				
				createAndReplaceFile(createTableUrl,tempCreateFile,QRTZ_TABLE_PREFIX_TOKEN,tablePrefix);
				createAndReplaceFile(initDataUrl,tempInitDataFile,QRTZ_TABLE_PREFIX_TOKEN,tablePrefix);
				
				
				
				// The create-table method is looked up by class and method name at run time. Its
				// arguments are the rewritten definition's URL, the open connection, true, and the
				// absolute path of the rewritten data script.
				MethodInvokerHelper.invoke("com.allavan.das.entity.DASManager", "createTables", new Object[]{new URL[]{tempCreateFile.toURL()},conn,true,tempInitDataFile.getAbsolutePath()});
			}finally {
				try {
					FileUtils.forceDelete(tempInitDataFile);
				} catch (Exception ingore) {
				}
				try {
					FileUtils.forceDelete(tempCreateFile);
				} catch (Exception ingore) {
				}
			}
		}finally {
			if(conn!=null){
	    		try {
					conn.setAutoCommit(autoCommit);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				if(null!=conn){
					conn.close();
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			if(null!=txManager){
				txManager.commit();
			}
		}
	}
	/**
	 * 删除Quratz表使用
	 * @param datasourceName 数据源名称
	 * @param tablePrefix 表前缀
	 * @throws Throwable
	 */
	public static void dropQuratzTable(String datasourceName,String tablePrefix) throws Throwable{
		
		// A null or blank name returns quietly here, whereas createQuartzTable throws for the same
		// input.
		if(datasourceName==null||datasourceName.trim().length()==0){
			return;
		}
		
		Connection conn = null;
		try{
			conn = checkDatasource(datasourceName);
			// Only the table definition file is rewritten for dropping. No init-data file is used,
			// no transaction is begun, and auto-commit is not saved or restored.
			if(!isQuartzTableExisted(conn,tablePrefix)){
				return ;
			}
			URL dropTableUrl = getCurrentDirURL(QRTZ_TABLE_FILE_NAME);
			File tempDropFile = new File(QRTZ_TABLE_FILE_NAME.substring(0,QRTZ_TABLE_FILE_NAME.indexOf('.'))+"_tmp"+System.currentTimeMillis()+".hbm");
			try{
				tempDropFile.createNewFile();
				createAndReplaceFile(dropTableUrl,tempDropFile,QRTZ_TABLE_PREFIX_TOKEN,tablePrefix);
				
				MethodInvokerHelper.invoke("com.peldelia.ext.das.entity.HBMHelper", "dropTables", new Object[]{new URL[]{tempDropFile.toURL()},conn});
			}finally {
				try {
					FileUtils.forceDelete(tempDropFile);
				} catch (Exception ingore) {
				}
			}
		}finally {
			if(null!=conn){
				try {
					conn.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
