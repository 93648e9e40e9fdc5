/*
 * Feeds the app grid's RecyclerView from an AppList, or from a filtered list that
 * filterWithOptions builds. The filter can come from a color keyword, a T9 digit match or a
 * text/pinyin match, and may also get Play Store, search and special-app entries. Binding and item
 * count read filteredApps when it is non-null and the full list otherwise, and mini mode caps the
 * count. Each bound AppViewHolder listens on its item's AppInstalled and stops in unbind on
 * recycle, so a change redraws only that position.
 */
package net.calvivik.appswitch.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import io.realm.Realm
import java.lang.ref.WeakReference
import java.util.Locale
import net.calvivik.appswitch.R
import net.calvivik.appswitch.app.AppSwapApplication
import net.calvivik.appswitch.realm.AppInstalled
import net.calvivik.appswitch.realm.AppItem
import net.calvivik.appswitch.realm.AppList
import net.calvivik.appswitch.realm.AppRepository
import net.calvivik.appswitch.t9.PinyinMatcher
import net.calvivik.appswitch.t9.T9Search
import net.calvivik.appswitch.util.ExceptionLogger
import net.calvivik.appswitch.view.AppGridView
import net.calvivik.appswitch.view.AppIconView

/**
 * This is our [RecyclerView.Adapter] for the app grid.
 */
class AppListAdapter(private var apps: AppList, var miniModeLimit: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A one-shot switch: filterWithOptions sets it back to false as soon as it takes the T9
     * branch, so a caller must set it again before every T9 query.
     */
    @JvmField var t9Enabled = false

    companion object {
        /**
         * Holds the most recently constructed adapter without keeping it alive; each new instance
         * overwrites it.
         */
        private var adapterRef: WeakReference<AppListAdapter>? = null
    }

    init {
        // setHasStableIds throws while observers are registered, so it is called here in the
        // constructor, before any RecyclerView has attached.
        if (hasObservers()) {
            throw IllegalStateException(
                    "Cannot change whether this adapter has stable IDs while the adapter has registered observers.")
        } else {
            setHasStableIds(false)
        }

        adapterRef = WeakReference<AppListAdapter>(this)
        // The list starts listening as soon as the adapter takes it; setApps does the same for a
        // replacement list.
        apps.listen()
    }

    // if we filter over the app list, then that list is stored here.
    private var filteredApps: MutableList<AppItem>? = null
    /**
     * Raw, untrimmed text of the last filterWithOptions call; it is cleared together with
     * filteredApps.
     */
    @JvmField var filterText: String? = null
    // set from the first parent passed to onCreateViewHolder
    private var gridView: AppGridView? = null

    var miniMode: Boolean = false
        set(modeEnabled: Boolean) {
            // Acts only on a real change: switching modes drops any filter and forces a full
            // redraw, because getItemCount caps differently in mini mode.
            if (miniMode != modeEnabled) {
                field = modeEnabled
                // clear any active filters
                clearFilter(false)
                refresh(true)
            }
        }

    // item count at the last refresh
    @JvmField var cachedItemCount: Int = 0
    /**
     * Color of the active color filter. Color.WHITE means none, and only then are the Play Store,
     * search and special-app entries added.
     */
    private var mColor = Color.WHITE

    private val t9Matcher: T9Search = T9Search()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as AppViewHolder

        // Positions index into filteredApps while a filter is active and into the full list
        // otherwise; getItemCount makes the same choice, so positions stay in range.
        val appAtPosition = if (filteredApps == null) {
            apps.getItem(position)
        } else {
            filteredApps!![position]
        }

        vh.app = appAtPosition

        if (vh.app != null) {
            val app = vh.app as AppItem

            // An item whose installed record is missing or no longer valid in Realm is drawn with
            // the shared placeholder instead.
            if (app.installed != null && app.installed!!.isValid) {
                vh.appIconView.bind(app, vh.adapterPosition)
            } else {
                AppSwapApplication.logDebug("debug", "appInstalled is null or invalid",
                        "${vh.adapterPosition}/${vh.adapter.itemCount}")
                vh.appIconView.bind(AppItem.ShortcutManager.placeholderApp, vh.adapterPosition)
            }

            // The listener is added whenever installed is non-null, including for
            // placeholder-drawn items; onViewRecycled removes it through unbind.
            app.installed?.addChangeListener(vh)
        } else {
            AppSwapApplication.logDebug("debug", "app is null or invalid",
                    "${vh.adapterPosition}/${vh.adapter.itemCount}")
            vh.appIconView.bind(AppItem.ShortcutManager.placeholderApp, vh.adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // only the first parent grid view is kept
        if (gridView == null) {
            // The cast requires the adapter to be attached to an AppGridView; every holder created
            // later reuses this first grid's click listeners.
            gridView = parent as AppGridView
        }

        val appIconView: AppIconView = LayoutInflater.from(parent.context)
                .inflate(R.layout.app_icon_view, parent, false) as AppIconView
        return AppViewHolder(appIconView, gridView!!, this@AppListAdapter)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val vh = (holder as AppViewHolder)
        // The Realm listener is detached before the view is reused, so the old item's AppInstalled
        // no longer triggers notifyItemChanged for this holder.
        vh.unbind()
    }

    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        val vh = (holder as AppViewHolder)
        vh.unbind()
        return super.onFailedToRecycleView(vh)
    }

    /**
     *  Give us the total number of our (filtered) items.
     *  In mini mode, we limit that number.
     */
    override fun getItemCount(): Int {
        val count = if (filteredApps == null) {
            apps.size
        } else {
            filteredApps!!.size
        }


        return if (miniMode) {
            // Mini mode shows at most twice miniModeLimit items: a limit of 4 with 15 items gives
            // 8, and with 5 items all 5 show.
            Math.min(miniModeLimit*2, count)
        } else {
            count
        }
    }

    /**
     * Resets the per-item search marks (t9Query, searchQuery) along with the filter, so no search
     * state stays on the items.
     */
    fun clearFilter(refresh: Boolean) {
        filterText = null
        filteredApps = null

        (apps as List<AppItem>).forEach {
            it.t9Query = null
            it.searchQuery = null
        }

        if (refresh) {
            refresh(true)
        }
    }

    fun setApps(newApps: AppList, refresh: Boolean) {
        // Any filter is dropped because filteredApps holds items of the old list; the search marks
        // on the old list's items are left as they are.
        this.apps = newApps
        newApps.listen()
        filteredApps = null
        filterText = null

        if (refresh) {
            refresh(true)
        }
    }


    /**
     * With an active filter that matched nothing, filteredApps!![0] throws, so callers should
     * check itemCount first.
     */
    fun getFirstApp(): AppItem {
        return if (filteredApps == null) {
            apps.getItem(0)
        } else {
            filteredApps!![0]
        }
    }


    fun filter(realm: Realm?, text: String?, grid: AppGridView?, allowExtras: Boolean) {
        // Same as filterWithOptions with refreshAfter set to true.
        filterWithOptions(realm, text, true, grid, allowExtras)
    }

    /**
     * Performs a search with the given text to filter the list. If the text is blank, the filter
     * is cleared.
     *
     * @param refreshAfter    if true, [refresh] is called with force = true
     * @param allowExtras     if true, texts of three or more characters also get the Play Store and
     *                        search entries and, for small results, the special apps
     */
    fun filterWithOptions(realm: Realm?, text: String?, refreshAfter: Boolean, grid: AppGridView?,
                          allowExtras: Boolean) {
        try {
            filterText = text

            // The whole body runs inside a try: an IllegalStateException from the list changing
            // mid-filter drops back to an unfiltered list.
            apps.fillCache()

            val query = text?.trim()

            // A null or whitespace-only text clears the filter and the per-item marks, just like
            // clearFilter.
            if (query == null || query.isEmpty()) {
                filteredApps = null
                (apps as List<AppItem>).forEach {
                    it.t9Query = null
                    it.searchQuery = null
                }
                if (refreshAfter) {
                    refresh(true)
                }

                return
            }

            // mColor is reset on every query, so only the color keywords below can leave a color
            // filter active.
            mColor = Color.WHITE
            val filtered: MutableList<AppItem> = ArrayList()
            // Exact keywords select apps by color instead of by name. RESET_COLOR_FILTER keeps
            // every app but still counts as an active filter.
            if ("RESET_COLOR_FILTER" == query) {
                mColor = Color.WHITE
                filtered.addAll(apps as List<AppItem>)
            } else if ("BLUE_FILTER" == query) {
                mColor = Color.BLUE
                for (app in apps) {
                    if (app.color == Color.BLUE) {
                        filtered.add(app)
                    }
                }
            } else if ("GREEN_FILTER" == query) {
                mColor = Color.GREEN
                for (app in apps) {
                    if (app.color == Color.GREEN) {
                        filtered.add(app)
                    }
                }
            } else if ("RED_FILTER" == query) {
                mColor = Color.RED
                for (app in apps) {
                    if (app.color == Color.RED) {
                        filtered.add(app)
                    }
                }
            } else if ("YELLOW_FILTER" == query) {
                mColor = Color.YELLOW
                for (app in apps) {
                    if (app.color == Color.YELLOW) {
                        filtered.add(app)
                    }
                }
            } else if ("GRAY_FILTER" == query) {
                mColor = Color.LTGRAY
                for (app in apps) {
                    if (app.color == Color.LTGRAY) {
                        filtered.add(app)
                    }
                }
            } else if (t9Enabled) {
                t9Enabled = false
                val digits = query.lowercase(Locale.getDefault())

                // T9 search narrows the result as digits are added. For 7, 74, 746 the full list
                // is searched for 7 and for 74, and then only the 74 matches are searched for 746.
                // This holds only if the previous query is a prefix of this one.
                val forT9 = if (digits.length <= 2 || filteredApps == null) { // short query or no earlier result
                    apps
                } else { // longer query: narrow down the earlier result
                    filteredApps!!
                }

                // The matcher appends its matches to filtered; their order is left as the matcher
                // produces it.
                t9Matcher.filterApps(AppSwapApplication.getInstance(), digits, forT9 as List<AppItem>, filtered)

            } else {
                val lQuery = query.lowercase(Locale.getDefault())

                for (appItem in apps) {
                    // The placeholder is skipped by identity, so it never shows up in a text
                    // result.
                    if (appItem === AppItem.ShortcutManager.placeholderApp) {
                        continue

                    } else if (appItem.installed == null) {
                        ExceptionLogger.log(NullPointerException(
                                "no app installed for $appItem blank is ${AppItem.ShortcutManager.placeholderApp}"))
                        continue
                    }

                    // clear state left by earlier searches
                    appItem.t9Query = null
                    // Clearing both marks here makes an app's marks reflect only the current
                    // query.
                    appItem.searchQuery = null

                    // The pinyin match is tried first. Otherwise a case-insensitive substring
                    // check runs: "cam" matches "Camera" and records "cam" in t9Query.
                    if (PinyinMatcher.matchPinyin(lQuery, appItem, false)) {
                        filtered.add(appItem)
                    } else if (appItem.stringRepresentation != null && appItem.stringRepresentation!!
                                    .lowercase(Locale.getDefault()).contains(lQuery)) {
                        filtered.add(appItem)
                        appItem.t9Query = lQuery
                    }
                }

                // Only the text branch sorts, using AppItem's natural order; color and T9 results
                // keep list or matcher order.
                filtered.sort()
            }

            // The length is measured on the untrimmed text, so " ab" with a leading space counts
            // as three characters.
            val addExtras = allowExtras && !TextUtils.isEmpty(text) && text!!.length >= 3

            // Runs only when a realm is given, the Play Store component differs from the fallback,
            // and no color filter is active. playItem is a new object on each call, so contains
            // depends on AppItem equality.
            if (realm != null && AppItem.ShortcutManager.playStoreComponent !== AppItem.ShortcutManager.fallbackComponent
                    && mColor == Color.WHITE) {
                // Play Store entry for the query
                val playInstalled: AppInstalled = AppRepository.findOrCreateApp(realm,
                        AppItem.ShortcutManager.playStoreComponent.packageName,
                        AppItem.ShortcutManager.playStoreComponent.className, false, null)
                // The record is looked up or created in the given realm, so filtering writes
                // through AppRepository.findOrCreateApp.
                val playItem = AppItem(playInstalled)
                if (addExtras) {
                    if (!filtered.contains(playItem)) {
                        filtered.add(playItem)
                        playItem.searchQuery = query
                    } else {
                        playItem.searchQuery = null
                    }
                }
            }

            // The same conditions as the Play Store entry apply to the generic search entry.
            if (realm != null && AppItem.ShortcutManager.searchComponent !== AppItem.ShortcutManager.fallbackComponent
                    && mColor == Color.WHITE) { // no color filter active
                // generic search entry for the query
                val searchInstalled: AppInstalled = AppRepository.findOrCreateApp(realm,
                        AppItem.ShortcutManager.searchComponent.packageName,
                        AppItem.ShortcutManager.searchComponent.className, false, null)
                val searchItem = AppItem(searchInstalled)
                if (addExtras) {
                    if (!filtered.contains(searchItem)) {
                        filtered.add(searchItem)
                        searchItem.searchQuery = query
                    }
                } else {
                    searchItem.searchQuery = null
                }
            }

            // if there are at most two output apps, include all special apps without filtering...
            if (addExtras && mColor == Color.WHITE && filtered.size <= 2) {
                for (appItem in apps) {
                    if (appItem.isSpecialPackage) {
                        appItem.searchQuery = query
                        if (!filtered.contains(appItem)) filtered.add(appItem)
                    }
                }
            }

            // The result is stored before refreshing, because the next T9 query of three or more
            // digits narrows this list.
            filteredApps = filtered

            if (refreshAfter) {
                refresh(true)
            }
        } catch (e: IllegalStateException) {
            // On failure the filter and the item marks are cleared and the grid is redrawn
            // unfiltered.
            ExceptionLogger.log(RuntimeException("apps modified during filtering", e))
            clearFilter(true)
        }
    }

    fun refresh(force: Boolean) {
        // Without force it notifies only when the count changed since the last refresh;
        // cachedItemCount is updated before notifying.
        if (force || cachedItemCount != itemCount) {
            cachedItemCount = itemCount

            notifyDataSetChanged()
        }
    }
}
