/*
 * Serializable record of one tracked connection for the monitoring display. It holds an id, stack
 * trace text, a data source name and a creation time stamped at construction. clear empties the id
 * and stack text and zeroes the time, but keeps the data source name.
 */
package com.allavan.common.connection.mbean;

import java.io.Serializable;

/**
 * 连接信息状态对应的Bean，用于监控平台上显示监控信息。
 */
public class ConnectionStatBean implements Serializable {

    private static final long serialVersionUID = 4530278160132302810L;

    private String id;

    private String stackTrack;

    private long createdMillis;

    private String dataSourceName;

    public ConnectionStatBean() {
        super();
        // The creation time is taken here and has no setter, so after construction only clear
        // changes it, setting it to 0.
        this.createdMillis = System.currentTimeMillis();
    }

    /**
     * @return Returns the createdMillis.
     */
    public long getCreatedMillis() {
        return createdMillis;
    }

    /**
     * @return Returns the id.
     */
    public String getId() {
        return id;
    }

    /**
     * @param id The id to set.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return Returns the stackTrack.
     */
    public String getStackTrack() {
        return stackTrack;
    }

    /**
     * @param exceptionTrack The stackTrack to set.
     */
    public void setStackTrack(String exceptionTrack) {
        this.stackTrack = exceptionTrack;
    }

    public void clear() {
        id = null;
        stackTrack = null;
        createdMillis = 0;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

}
