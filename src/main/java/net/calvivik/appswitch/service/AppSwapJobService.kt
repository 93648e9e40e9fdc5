/*
 * Runs a recurring job that asks the package manager which packages changed since the last stored
 * sequence number, and queues a load or removal for each. onStartJob reads the stored sequence and
 * marks each changed package as an add or a removal. It decides this from the stored records and
 * whether the package is still installed. It hands each package to QueuedIntentService, then saves
 * the new sequence. Whatever happens, the job is finished and scheduled again, so once scheduleJob
 * starts the chain it keeps running.
 */
package net.calvivik.appswitch.service

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import net.calvivik.appswitch.realm.AppRepository
import net.calvivik.appswitch.realm.RealmManager
import net.calvivik.appswitch.util.ExceptionLogger
import java.util.concurrent.TimeUnit

@TargetApi(Build.VERSION_CODES.O)
class AppSwapJobService : JobService() {

  companion object {
    private var tag = AppSwapJobService::class.java.simpleName
    private var prefsName = "$tag.prefs"
    private var sequenceKey = "SEQUENCE"
    /**
     * Each schedule uses the same id, so it replaces any pending job instead of adding another.
     */
    private val jobId = 0
    /**
     * The job runs no sooner than 30 minutes and no later than 60 minutes after it is scheduled.
     */
    private val minLatencyMs = TimeUnit.MINUTES.toMillis(30)
    private val deadlineMs = TimeUnit.MINUTES.toMillis(60)

    fun scheduleJob(context: Context) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val componentName = ComponentName(context, AppSwapJobService::class.java)
        val jobInfo = JobInfo.Builder(jobId, componentName)
            .setMinimumLatency(minLatencyMs)
            .setOverrideDeadline(deadlineMs)
        val jobScheduler = context.getSystemService(JobScheduler::class.java)
        // Throws if the scheduler service is unavailable; a rejected schedule is only logged, and
        // the chain then stops.
        val result = jobScheduler!!.schedule(jobInfo.build())
        if (result == JobScheduler.RESULT_SUCCESS) {
          Log.d(tag, "scheduled: $result")
        } else {
          ExceptionLogger.log(RuntimeException("Unable to schedule job: $result"))
        }
      }
    }
  }

  override fun onStartJob(params: JobParameters?): Boolean {
    try {
      Log.d(tag, "on start job: ${params?.jobId}")
      val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
      // 0 is used until a sequence number has been stored.
      val sequenceNumber = prefs.getInt(sequenceKey, 0)

      val changed = packageManager.getChangedPackages(sequenceNumber)
      Log.d(tag, "changed packages: ${changed?.packageNames?.size}")
      // A null result leaves the stored sequence untouched, so the next run asks from the same
      // point.
      if (changed != null) {
        val targets = ArrayList<String>(changed.packageNames.size)
        if (changed.packageNames.size > 0) {
          changed.packageNames.forEach {
            // These two packages are never queued.
            if (it != "com.google.android.gms" && it != "net.calvivik.appswitch") {
              targets.add(it)
            }
          }
        }

        if (targets.size > 0) {
          // Queue an add or a removal for each changed package
          val realm = RealmManager.getDefaultRealm(this@AppSwapJobService)
          try {
            targets.forEach {
              AppRepository.getInstance()
              val inRealm = AppRepository.findAppsByPackage(realm, it).size > 0
              var type = Intent.ACTION_PACKAGE_ADDED
              var exists = false
              // There are three outcomes: no stored record gives added with exists false; a stored
              // record that is still installed gives added with exists true; a stored record that
              // is no longer installed gives removed with exists false.
              if (inRealm) {
                try {
                  packageManager.getPackageInfo(it,0)
                  exists = true
                } catch (e: PackageManager.NameNotFoundException) {
                  type = Intent.ACTION_PACKAGE_REMOVED
                }
              }
              Log.d(tag, "changed detected: $it -> $type $exists")
              QueuedIntentService.schedule(AppLoaderService::class.java, type, it, exists)
            }
          } finally {
            RealmManager.closeRealm(realm)
          }
        }
        // Saved even when every changed package was filtered out, so those changes are not
        // reported again.
        prefs.edit().putInt(sequenceKey, changed.sequenceNumber).apply()
      }
    } finally {
      // Runs even if the work threw, so the job is always released and rescheduled; the exception
      // still propagates.
      jobFinished(params, false)
      scheduleJob(this)
    }

    // All work is done once this method returns
    return false
  }

  /**
   * Returning false tells the system not to retry a stopped run; the next run comes from the
   * rescheduling in onStartJob.
   */
  override fun onStopJob(params: JobParameters?): Boolean {
    return false
  }
}
