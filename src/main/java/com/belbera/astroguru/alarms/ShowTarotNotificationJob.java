/*
 * Schedules the daily tarot job under TarotAlarm's tag, which NewsJobCreator maps back to this
 * class, and may show the tarot notification on each run.
 */
package com.belbera.astroguru.alarms;

import androidx.annotation.NonNull;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ShowTarotNotificationJob extends DailyJob {

    public static void schedule(long nearestTime) {

        Set<JobRequest> allJobRequestsForTag = JobManager.instance().getAllJobRequestsForTag(TarotAlarm.SHOW_TAROT_DAILY_JOB_TAG);
        if(allJobRequestsForTag.size()>0) {
            return;
        }

        // The window runs from nearestTime to nearestTime plus 90 minutes each day, and the job
        // needs a connected network.
        DailyJob.schedule(new JobRequest.Builder(TarotAlarm.SHOW_TAROT_DAILY_JOB_TAG)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED),
                nearestTime, nearestTime + TimeUnit.MINUTES.toMillis(90L));
    }

    @Override
    @NonNull
    protected DailyJobResult onRunDailyJob(Params params) {

        // Math.random() is uniform in [0, 1), so about one run in five shows the notification.
        // Every run still reports success.
        if(Math.random() < 0.2) {
            TarotAlarm.runNotification(getContext());
        }


        return DailyJobResult.SUCCESS;
    }
}
