/*
 * Settings for writing audit events through a file-like connection. They cover the connection
 * name, the path inside it, a bucket and time partitioning. They also set flush thresholds by size
 * and by age, and whether folders are split by topic and routing key. equals and hashCode cover
 * every field together with the base filters.
 */
package com.daltetra.dip.security.audit.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class FsLikeTargetSettings extends AuditTrailTargetSettings {
    public static final String TYPE = "FS_LIKE";

    public String fileLikeConnectionName;
    public String fileLikePathWithinConnection;
    public String bucket;

    static public enum Period {
        YEAR, MONTH, DAY, HOUR
    }
    public Period partitioningPeriod = Period.DAY;
    /**
     * 10_000_000 bytes, about 10 MB.
     */
    public long flushEveryBytes = 10_000_000;
    /**
     * 15 * 60 = 900 seconds, that is 15 minutes.
     */
    public long flushEveryS = 15 * 60;

    public boolean folderByTopic = true;
    public boolean folderByRoutingKey = true;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, so no separate null check is needed; the base equals that
        // follows still requires the exact same class.
        if (! (o instanceof FsLikeTargetSettings)) return false;
        if (!super.equals(o)) return false;
        FsLikeTargetSettings that = (FsLikeTargetSettings) o;
        return flushEveryBytes == that.flushEveryBytes &&
                flushEveryS == that.flushEveryS &&
                folderByTopic == that.folderByTopic &&
                folderByRoutingKey == that.folderByRoutingKey &&
                Objects.equals(fileLikeConnectionName, that.fileLikeConnectionName) &&
                Objects.equals(fileLikePathWithinConnection, that.fileLikePathWithinConnection) &&
                Objects.equals(bucket, that.bucket) &&
                partitioningPeriod == that.partitioningPeriod;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), fileLikeConnectionName, fileLikePathWithinConnection, bucket, partitioningPeriod, flushEveryBytes, flushEveryS, folderByTopic, folderByRoutingKey);
    }
}
