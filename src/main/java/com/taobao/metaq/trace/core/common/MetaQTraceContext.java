package com.taobao.metaq.trace.core.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One traced send or consume: its group, a bean per message and the outcome that the trace lines record.
 */
public class MetaQTraceContext {
    private String group;
    private List<MetaQTraceBean> traceBeans = new ArrayList<MetaQTraceBean>();
    private long startTime = System.currentTimeMillis();
    private long costTime;
    private boolean success;
    private String status;
    private int resultCode;
    private String errorMsg;
    private String regionId;
    private String requestId;
    private boolean clusterTest;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List<MetaQTraceBean> getTraceBeans() {
        return traceBeans;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isClusterTest() {
        return clusterTest;
    }

    public void setClusterTest(boolean clusterTest) {
        this.clusterTest = clusterTest;
    }
}
