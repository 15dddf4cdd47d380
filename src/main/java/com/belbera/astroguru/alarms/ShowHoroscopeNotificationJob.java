/*
 * Schedules a once-a-day horoscope job that needs a network connection. When the job runs, it asks
 * TimeAlarm to set today's horoscope using the job's context.
 */
package com.belbera.astroguru.alarms;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.belbera.astroguru.TimeAlarm;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ShowHoroscopeNotificationJob extends DailyJob {
    public static final String HOROSCOPE_DAILY_JOB_TAG = "HoroscopeDailyJob";

    public static void schedule(long nearestTime) {

        Set<JobRequest> allJobRequestsForTag = JobManager.instance().getAllJobRequestsForTag(HOROSCOPE_DAILY_JOB_TAG);
        // An existing request under the tag means the daily job is already registered, so calling
        // schedule again does not add a second one.
        if (allJobRequestsForTag.size() > 0) {
            return;
        }


        // DailyJob.schedule takes the window start and end as milliseconds after midnight. Here
        // the window is 15 minutes wide, starting at nearestTime.
        DailyJob.schedule(new JobRequest.Builder(HOROSCOPE_DAILY_JOB_TAG)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED), nearestTime, nearestTime + TimeUnit.MINUTES.toMillis(15L));
    }

    @Override
    protected DailyJobResult onRunDailyJob(Params params) {

        TimeAlarm.setTodaysHororscope(getContext());
        return DailyJobResult.SUCCESS;
    }
}
