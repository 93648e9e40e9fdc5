/*
 * Holds one grid icon view and the AppItem bound to it, routing the icon's clicks to the parent
 * grid's listeners. While bound, it listens on the item's AppInstalled and asks the adapter to
 * redraw its position on change. unbind removes that listener and clears app.
 */
package net.calvivik.appswitch.adapter

import android.support.v7.widget.RecyclerView
import io.realm.RealmChangeListener
import net.calvivik.appswitch.realm.AppInstalled
import net.calvivik.appswitch.realm.AppItem
import net.calvivik.appswitch.util.UiUtils
import net.calvivik.appswitch.view.AppGridView
import net.calvivik.appswitch.view.AppIconView

/**
 * Our [RecyclerView.ViewHolder] that holds the information for each entry of our [AppListAdapter].
 */
class AppViewHolder(@JvmField var appIconView: AppIconView, private val parentGrid: AppGridView,
        internal val adapter: AppListAdapter) : RecyclerView.ViewHolder(appIconView),
        RealmChangeListener<AppInstalled> {
    @JvmField var app: AppItem? = null

    companion object Companion {
        private const val TAG = "AppViewHolder"

        val tag: String get() { return TAG }
    }

    init {
        appIconView.setOnClickListener(parentGrid.onItemClickListener)
        appIconView.setOnLongClickListener(parentGrid.onItemLongClickListener)

        appIconView.layoutParams.height = UiUtils.getMiniModeHeight(appIconView.context)
    }

    override fun onChange(o: AppInstalled) {
        // Only this holder's position is redrawn, not the whole grid.
        adapter.notifyItemChanged(adapterPosition)
    }

    fun unbind() {
        if (app != null) {
            (app as AppItem).getInstalled()?.removeChangeListener(this)
        }

        app = null
    }
}
