/*
 * Maps a job tag back to the job class that handles it, so the job library can rebuild the
 * horoscope, tarot and news notification jobs scheduled under those tags.
 */
package com.belbera.astroguru.alarms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class NewsJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case ShowHoroscopeNotificationJob.HOROSCOPE_DAILY_JOB_TAG:
                return new ShowHoroscopeNotificationJob();
            case TarotAlarm.SHOW_TAROT_DAILY_JOB_TAG:
                return new ShowTarotNotificationJob();
            case ShowNewsNotificationJob.SHOW_NOTIFICATION_JOB_TAG:
                return new ShowNewsNotificationJob();
            // An unknown tag yields null, which tells the library that this creator has no job for
            // it.
            default:
                return null;
        }
    }
}
