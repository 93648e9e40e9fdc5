/*
 * AppListLoader.buildList turns its filter fields into a Realm query on AppInstalled and sorts by
 * pinPosition in manual mode, by index otherwise, then wraps the results in an AppList. Items are
 * built only as positions are read. Once listen() makes a list currentList, each Realm change
 * drops its caches and, unless skipNextUpdate armed a one-shot skip, passes the results to the
 * listener from setUpdateListener. Methods that change the list throw, as do several read methods.
 */
package net.calvivik.appswitch.realm;

import android.text.TextUtils;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.ExceptionLogger;

// Read-only list view over Realm results that wraps each entry lazily in an AppItem.
public final class AppList
  implements List, RealmChangeListener
{
  /**
   * Weak, so holding it here does not keep the listener alive; once collected, changes go nowhere.
   */
  private static WeakReference<RealmChangeListener<RealmResults<AppInstalled>>> listenerRef = null;
  private final RealmResults<AppInstalled> results;
  /**
   * Both caches are keyed by position and sized to the result count; fillCache reads equal sizes
   * as every position wrapped.
   */
  private SparseArray<AppItem> itemCache;
  private AppItem[] itemArray;

  /**
   * The byte argument is ignored; buildList passes 0.
   */
  AppList(RealmResults paramRealmResults, byte paramByte)
  {
    this(paramRealmResults);
  }

  private AppList(RealmResults<AppInstalled> paramRealmResults)
  {
    this.results = paramRealmResults;
    this.itemCache = new SparseArray(paramRealmResults.size());
    this.itemArray = new AppItem[paramRealmResults.size()];
  }

  /**
   * Only a weak reference is kept, so the caller must hold the listener for updates to arrive.
   */
  public static void setUpdateListener(RealmChangeListener<RealmResults<AppInstalled>> paramRealmChangeListener)
  {
    listenerRef = new WeakReference<>(paramRealmChangeListener);
  }

  public final boolean add(Object paramObject)
  {
    throw new UnsupportedOperationException();
  }

  public final void add(int paramInt, Object paramObject)
  {
    throw new UnsupportedOperationException();
  }

  public final boolean addAll(int paramInt, Collection paramCollection)
  {
    throw new UnsupportedOperationException();
  }

  public final boolean addAll(Collection paramCollection)
  {
    throw new UnsupportedOperationException();
  }

  public final void clear()
  {
    throw new UnsupportedOperationException();
  }

  public final boolean contains(Object paramObject)
  {
    throw new UnsupportedOperationException();
  }

  public final boolean containsAll(Collection paramCollection)
  {
    throw new UnsupportedOperationException();
  }

  public final void fillCache()
  {
    // The iterator calls getItem at each position, which wraps only missing ones: with 5 results
    // and 3 cached, 2 new items are made.
    if (this.itemArray.length != this.itemCache.size())
    {
      Iterator localIterator = iterator();
      while (localIterator.hasNext())
        localIterator.next();
    }
  }

  public final Object get(int paramInt)
  {
    return getItem(paramInt);
  }

  public final AppItem getItem(int paramInt)
  {
    // A miss is stored in both caches, so later reads return the same instance, which indexOf's
    // identity match relies on.
    try
    {
      AppItem localAppItem = (AppItem)this.itemCache.get(paramInt);
      if (localAppItem == null)
      {
        localAppItem = new AppItem((AppInstalled)this.results.get(paramInt));
        this.itemCache.put(paramInt, localAppItem);
        this.itemArray[paramInt] = localAppItem;
      }
      return localAppItem;
    }
    catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException)
    {
      ExceptionLogger.log(localArrayIndexOutOfBoundsException);
    }
    // Reached only after logging an ArrayIndexOutOfBoundsException, such as an index at or past
    // itemArray's length; callers get the shared placeholder instead.
    return AppItem.ShortcutManager.placeholderApp;
  }

  public final int indexOf(Object paramObject)
  {
    // Matches by identity among cached items only, so an item not yet fetched gives -1. The cache
    // slot found is turned back into its list position.
    int i = this.itemCache.indexOfValue((AppItem)paramObject);
    return i < 0 ? -1 : this.itemCache.keyAt(i);
  }

  public final boolean isEmpty()
  {
    return this.results.size() == 0;
  }

  public final Iterator<AppItem> iterator()
  {
    return new Iterator()
    {
      private int mIndex = 0;

      public final boolean hasNext()
      {
        // Size is read on each call, so iteration follows the current result count.
        return this.mIndex < AppList.this.results.size();
      }

      public final Object next()
      {
        AppItem localAppItem = AppList.this.getItem(this.mIndex);
        this.mIndex = (1 + this.mIndex);
        return localAppItem;
      }

      public final void remove()
      {
        throw new UnsupportedOperationException();
      }
    };
  }

  public final int lastIndexOf(Object paramObject)
  {
    throw new UnsupportedOperationException();
  }

  public final ListIterator<AppItem> listIterator()
  {
    throw new UnsupportedOperationException();
  }

  public final ListIterator<AppItem> listIterator(int paramInt)
  {
    throw new UnsupportedOperationException();
  }

  public final void onChange(Object paramObject)
  {
    // A position may now hold a different record, so old wrappers are dropped; this happens even
    // when the update is skipped.
    this.itemCache = new SparseArray(this.results.size());
    this.itemArray = new AppItem[this.results.size()];
    // The check clears the flag, so one skipNextUpdate suppresses only the next change reaching
    // here.
    if (!AppListLoader.isIgnoringUpdate())
    {
      if (listenerRef != null)
      {
        RealmChangeListener<RealmResults<AppInstalled>> localRealmChangeListener = listenerRef.get();
        if (localRealmChangeListener != null)
        {
          localRealmChangeListener.onChange((RealmResults)paramObject);
        }
      }
    }
  }

  /**
   * Makes this the one list that listens: the list a grid shows (AppListAdapter calls it), so the
   * list shown is the one whose changes the adapter is told about. The list before it stops
   * resetting its cache and forwarding changes.
   */
  public final void listen()
  {
    // Removing before adding means calling listen() twice on one list still leaves it registered
    // once.
    if (AppListLoader.currentList != null)
      AppListLoader.currentList.results.removeChangeListener(AppListLoader.currentList);
    AppListLoader.currentList = this;
    this.results.addChangeListener(this);
  }

  public final boolean remove(Object paramObject)
  {
    throw new UnsupportedOperationException();
  }

  public final Object remove(int paramInt)
  {
    throw new UnsupportedOperationException();
  }

  public final boolean removeAll(Collection paramCollection)
  {
    throw new UnsupportedOperationException();
  }

  public final boolean retainAll(Collection paramCollection)
  {
    throw new UnsupportedOperationException();
  }

  public final Object set(int paramInt, Object paramObject)
  {
    throw new UnsupportedOperationException();
  }

  public final int size()
  {
    return this.results.size();
  }

  public final List<AppItem> subList(int paramInt1, int paramInt2)
  {
    throw new UnsupportedOperationException();
  }

  public final Object[] toArray()
  {
    // Returns the internal array itself, so the caller's writes show up in later toArray calls.
    fillCache();
    return this.itemArray;
  }

  public final Object[] toArray(Object[] paramArrayOfObject)
  {
    throw new UnsupportedOperationException();
  }

  public static class AppListLoader
  {
    /**
     * Opened on first use by getRealm and shared by all loaders.
     */
    private static Realm realm;
    private static AppList currentList = null;
    private static boolean ignoreUpdate = false;
    /**
     * Null leaves the field unconstrained; otherwise only equal records are kept.
     */
    public Boolean hiddenFilter;
    public Boolean contactFilter;
    public Boolean systemFilter;
    /**
     * When null, records with status -2 are left out.
     */
    private Integer statusFilter;

    // Returns the flag and clears it, so only one update is skipped.
    public static boolean isIgnoringUpdate()
    {
      try
      {
        return ignoreUpdate;
      }
      finally
      {
        ignoreUpdate = false;
      }
    }

    public static void skipNextUpdate()
    {
      ignoreUpdate = true;
    }

    public final AppList buildList()
    {
      boolean countContacts = true;
      boolean countApps;
      getRealm();
      RealmQuery localRealmQuery = realm.where(AppInstalled.class);
      if (this.hiddenFilter != null)
        localRealmQuery = localRealmQuery.equalTo("hidden", this.hiddenFilter);
      if (this.systemFilter != null)
        localRealmQuery = localRealmQuery.equalTo("system", this.systemFilter).equalTo("systemUpdated", this.systemFilter);
      // Disabled contacts are excluded whatever contactFilter says.
      if (!AppSwapApplication.contactsEnabled)
      {
        localRealmQuery = localRealmQuery.equalTo("contact", Boolean.valueOf(false));
        countContacts = false;
        countApps = false;
      }
      else if (this.contactFilter != null)
      {
        localRealmQuery = localRealmQuery.equalTo("contact", this.contactFilter);
        if (this.contactFilter.booleanValue())
        {
          countApps = false;
        }
        else
        {
          countApps = true;
          countContacts = false;
        }
      }
      else
      {
        countContacts = false;
        countApps = false;
      }
      if (this.statusFilter != null)
        localRealmQuery = localRealmQuery.equalTo("status", this.statusFilter);
      else
        localRealmQuery = localRealmQuery.notEqualTo("status", Integer.valueOf(-2));
      RealmResults localRealmResults1 = localRealmQuery.findAll();
      RealmResults localRealmResults2;
      // A null sortMode sorts by index; Realm sorts ascending on one field, not by AppComparator.
      if (TextUtils.equals(AppSwapApplication.sortMode, "manual"))
        localRealmResults2 = localRealmResults1.sort("pinPosition");
      else
        localRealmResults2 = localRealmResults1.sort("index");
      // The list gets no change callbacks until listen() is called on it.
      AppList list = new AppList(localRealmResults2, (byte)0);
      // contactFilter true logs contact_count, false logs app_count; no filter or disabled
      // contacts logs item_count.
      if (countContacts)
        Crashlytics.setInt("contact_count", localRealmResults2.size());
      else if (countApps)
        Crashlytics.setInt("app_count", localRealmResults2.size());
      else
        Crashlytics.setInt("item_count", localRealmResults2.size());
      return list;
    }

    public static Realm getRealm()
    {
      // Rechecked under the class lock so concurrent first calls open one Realm, which also gets
      // auto refresh and the application as change listener.
      if (realm == null)
      {
        synchronized (AppListLoader.class)
        {
          if (realm == null)
          {
            realm = RealmManager.getDefaultRealm(AppSwapApplication.getInstance());
            realm.setAutoRefresh(true);
            realm.addChangeListener(AppSwapApplication.getInstance());
          }
        }
      }
      return realm;
    }
  }
}
