// Stand-in for the host platform: job types.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
