/*
 * Keeps per-package badge state in step with the status bar and copies it onto the stored app
 * records. Every posted or removed callback goes to applyBadgeChange. It counts a notification
 * only while its ranking allows a badge, and it remembers counted keys so a repeated post is
 * counted once. It writes the icon type, number and visibility to all records of the package in
 * one transaction. The in-memory counts live only as long as this service instance. On connect,
 * every badged record has its flag cleared; on disconnect, a rebind is requested.
 */
package net.calvivik.appswitch.notification

import android.content.ComponentName
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import net.calvivik.appswitch.realm.AppRepository
import net.calvivik.appswitch.realm.RealmManager
import net.calvivik.appswitch.util.ExceptionLogger

class AppSwapNotificationListenerService : NotificationListenerService() {

  companion object {
    private var TAG = AppSwapNotificationListenerService::class.java.simpleName
  }

  private val ranking = NotificationListenerService.Ranking()
  /**
   * Number of counted notifications per package name; a package whose count falls to zero keeps
   * its entry at 0.
   */
  private var badgeCounts = HashMap<String, Int>()
  /**
   * Keys of notifications now counted: a key is added on its first badge-capable post and removed
   * when the notification goes away or loses badge permission.
   */
  private var badgedKeys = HashSet<String>()

  init {
    Log.d(TAG, "init")
  }

  override fun onCreate() {
    Log.d(TAG, "onCreate")
    super.onCreate()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Log.d(TAG, "onStartCommand $intent $flags $startId")
    return super.onStartCommand(intent, flags, startId)
  }

  override fun onListenerConnected() {
    super.onListenerConnected()
    Log.d(TAG, "notification listener connected")
    // Obtained before the try so the finally block closes it on every path, including a failed
    // query.
    val realm = RealmManager.getDefaultRealm(this@AppSwapNotificationListenerService)

    try {
      // clean existing badges; copied so the results don't change while updating
      AppRepository.getInstance()
      val badgedApps = ArrayList(AppRepository.findBadgedApps(realm))
      if (badgedApps.size > 0) {
        Log.d(TAG, "Cleaning ${badgedApps.size} badges")
        RealmManager.beginTransaction(realm)
        try {
          badgedApps.forEach { it.badgeShow = false }
          RealmManager.commitTransaction(realm)
        } catch (e: Exception) {
          ExceptionLogger.log(e)
          // A failed update rolls back and leaves every flag as it was; the outer catch only logs.
          RealmManager.cancelTransaction(realm)
        }
      }
    } catch (e: Exception) {
      ExceptionLogger.log(e)
    } finally {
      RealmManager.closeRealm(realm)
    }
  }

  override fun onListenerDisconnected() {
    super.onListenerDisconnected()
    // The component is built from this package and the runtime class, so the rebind targets this
    // service.
    Log.d(TAG, "notification listener disconnected")

    // Request the rebind
    requestRebind(ComponentName.createRelative(
      this.packageName,
      this::class.java.name))
  }

  /**
   * Every posted and removed overload forwards to applyBadgeChange; overloads without a ranking
   * map or reason pass null and 0.
   */
  override fun onNotificationPosted(sbn: StatusBarNotification) {
    applyBadgeChange(true, sbn)
  }

  override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap) {
    applyBadgeChange(true, sbn, rankingMap)
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification) {
    applyBadgeChange(false, sbn)
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: RankingMap) {
    applyBadgeChange(false, sbn, rankingMap)
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: RankingMap, reason: Int) {
    applyBadgeChange(false, sbn, rankingMap, reason)
  }

  private fun applyBadgeChange(posted: Boolean, sbn: StatusBarNotification,
      rankingMap: RankingMap? = null, reason: Int = 0) {
    // Fills the shared ranking object in place rather than allocating one per event. A removed
    // notification, or a key the ranking no longer holds, never counts as badged.
    val found = currentRanking.getRanking(sbn.key, ranking)
    val canBadge = posted && found && ranking.canShowBadge()
    // A removal of a key that was never counted returns here, so counts never drop for
    // notifications that did not raise them.
    if (!canBadge && !badgedKeys.contains(sbn.key)) {
      // Ignore without updating
      return
    }

    // Load current counts
    var totalBadges = badgeCounts[sbn.packageName] ?: 0
    if (canBadge) {
      // A re-post of an already counted key leaves the count alone: two posts of the same key from
      // a package give 1, not 2.
      if (!badgedKeys.contains(sbn.key)) {
        totalBadges++
        badgedKeys.add(sbn.key)
      }
    } else {
      // Reached only for a counted key, so with one counted notification left the count goes from
      // 1 to 0 and show becomes false.
      totalBadges--
      badgedKeys.remove(sbn.key)
    }
    badgeCounts[sbn.packageName] = totalBadges

    // update badge data
    val show = totalBadges > 0
    Log.d(TAG, "notification changed ($posted) from ${sbn.packageName}, badgeIconType is ${sbn.notification.badgeIconType} from ranking, can show badge is ${ranking.canShowBadge()}', badges for package $totalBadges, reason is $reason")
    val realm = RealmManager.getDefaultRealm(this@AppSwapNotificationListenerService)
    try {
      AppRepository.getInstance()
      val apps = AppRepository.findAppsByPackage(realm, sbn.packageName)
      // The transaction runs only when at least one stored record differs from the notification's
      // values or from show.
      if (apps.any { it.badgeIconType != sbn.notification.badgeIconType
          || it.badgeNumber != sbn.notification.number
          || it.badgeShow != show
          || it.badgeColor != sbn.notification.color }) {
        Log.d(TAG, "badgeChanged with $rankingMap from ${sbn.packageName}, badgeIconType is ${sbn.notification.badgeIconType}, reason is $reason")

        RealmManager.beginTransaction(realm)
        try {
          // Every record of the package takes the values of this one notification, so the number
          // and icon type follow the latest event.
          apps.forEach {
            it.badgeIconType = sbn.notification.badgeIconType
            it.badgeNumber = sbn.notification.number
            it.badgeShow = show
          }
          RealmManager.commitTransaction(realm)
        } catch (e: Exception) {
          ExceptionLogger.log(e)
          RealmManager.cancelTransaction(realm)
        }
      }
    } finally {
      // Closed even when the lookup or transaction throws; exceptions outside the inner catch then
      // reach the caller.
      RealmManager.closeRealm(realm)
    }
  }
}
