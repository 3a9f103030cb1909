/*
 * A JobService that takes no work: onStartJob returns false, so each job counts as finished at
 * once, and onStopJob returns false, so a stopped job is not rescheduled.
 */
package com.gardario.android.anywhere.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import androidx.annotation.RequiresApi;

@RequiresApi(api = 21)
public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
