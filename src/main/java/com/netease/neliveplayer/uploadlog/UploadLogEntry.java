package com.netease.neliveplayer.uploadlog;

/**
 * One row of the upload_log table.
 */
public final class UploadLogEntry
{
    /**
     * Fields start at 0 and null until a table row is read into them.
     */
    public int id;
    public String sdkInfo;
    public String sdkLog;
    public int status;
    public String createTime;
}
