// Stand-in for the host platform: description of a scheduled or real-time job.
package kd.bos.schedule.api;

public class JobInfo {
    private String id;
    private String appId;
    private String name;
    private JobType jobType;
    private String taskClassname;

    public void setId(String id) { this.id = id; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setName(String name) { this.name = name; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
}
