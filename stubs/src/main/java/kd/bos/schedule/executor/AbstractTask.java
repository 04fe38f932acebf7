// Stand-in for the host platform's scheduled task, and the scheduler's part that runs a job's task.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    /** Runs a schedule job (sch_job): its task class with its parameters, as the scheduler does when the job is due. */
    @SuppressWarnings("unchecked")
    public static void runJob(Object jobId) {
        DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, "sch_job");
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getString("taskclassname")).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), JSON.parseObject(job.getString("params"), Map.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the task of job " + jobId, e);
        }
    }
}
