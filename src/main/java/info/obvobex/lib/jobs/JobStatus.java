package info.obvobex.lib.jobs;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * A status a job can be in. Its workflow role tells what it means for the job: still to do (pending),
 * done (completion) or dropped (cancellation); the last two end the job's workflow. Statuses sort by
 * their index.
 */
public class JobStatus implements Comparable<JobStatus> {
    /**
     * The workflow_role values the server sends. Anything else is neither pending nor an end of
     * the workflow.
     */
    public static final int WORKFLOW_PENDING = 0;
    public static final int WORKFLOW_COMPLETION = 1;
    public static final int WORKFLOW_CANCELLATION = 2;

    private final long id;
    private final String name;
    private final String color;
    @SerializedName("workflow_role")
    private final int workflowRole;
    private final int index;
    @SerializedName("job_type_ids")
    private final List<Long> jobTypeIds;
    @SerializedName("user_group_ids")
    private final List<Long> userGroupIds;
    /**
     * Transient, so Gson neither reads nor writes it. Every status starts selectable, including
     * those loaded from JSON.
     */
    private transient boolean selectable = true;

    /**
     * jobTypeIds and userGroupIds may be null. Only getJobTypeIds turns a null into an empty list.
     */
    public JobStatus(long id, String name, String color, int workflowRole, int index, List<Long> jobTypeIds,
                     List<Long> userGroupIds) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.workflowRole = workflowRole;
        this.index = index;
        this.jobTypeIds = jobTypeIds;
        this.userGroupIds = userGroupIds;
    }

    public long getId() { return id; }

    public String getName() { return name; }

    public String getColor() { return color; }

    public int getWorkflowRole() { return workflowRole; }

    public int getIndex() { return index; }

    /** The job types this status applies to; empty = all. */
    public List<Long> getJobTypeIds() { return jobTypeIds != null ? jobTypeIds : Collections.emptyList(); }

    /** The user groups that may use this status; empty = all. */
    public List<Long> getUserGroupIds() { return userGroupIds; }

    public boolean isSelectable() { return selectable; }

    public void setSelectable(boolean selectable) { this.selectable = selectable; }

    public boolean isPendingWorkFlow() { return workflowRole == WORKFLOW_PENDING; }

    public boolean isCompletionWorkFlow() { return workflowRole == WORKFLOW_COMPLETION; }

    public boolean isCancellationWorkFlow() { return workflowRole == WORKFLOW_CANCELLATION; }

    public boolean isEndWorkFlow() { return isCompletionWorkFlow() || isCancellationWorkFlow(); }

    @Override
    public int compareTo(JobStatus other) { return Integer.compare(index, other.index); }
}
