/*
 * Schedules a repeating news-notification job and, on each run, hands off to
 * NewsAlarm.runNotification with the job's context. Scheduling is skipped while any request with
 * the tag already exists.
 */
package com.belbera.astroguru.alarms;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ShowNewsNotificationJob extends Job {
    public static final String SHOW_NOTIFICATION_JOB_TAG = "show_notification_job_tag";

    public static void schedulePeriodic() {

        Set<JobRequest> allJobRequestsForTag = JobManager.instance().getAllJobRequestsForTag(ShowNewsNotificationJob.SHOW_NOTIFICATION_JOB_TAG);
        if(allJobRequestsForTag.size()>0) {
            return;
        }


        // The job repeats every 800 minutes (13 h 20 min) with a 50-minute flex. Because
        // requirements are enforced, it only runs while the device has a network connection.
        new JobRequest.Builder(ShowNewsNotificationJob.SHOW_NOTIFICATION_JOB_TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(800),  TimeUnit.MINUTES.toMillis(50))
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .build()
                .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(Params params) {

        NewsAlarm.runNotification(getContext());

        return Result.SUCCESS;
    }
}
