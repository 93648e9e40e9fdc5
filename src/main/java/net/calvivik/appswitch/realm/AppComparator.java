/*
 * Orders AppInstalled records for display; compare casts both arguments and hands them to
 * compareApps. Each stage runs only when the ones before it tie: hidden state, then contact state,
 * then the mode in AppSwapApplication.sortMode, then newer update time for contacts or name order.
 * The result is always -1, 0 or 1.
 */
package net.calvivik.appswitch.realm;

import java.util.Comparator;

import net.calvivik.appswitch.app.AppSwapApplication;

// Hidden items and contacts go last, then the chosen sort order decides, then the name.
public final class AppComparator
  implements Comparator
{
  public final int compare(Object paramObject1, Object paramObject2)
  {
    // Arguments that are not AppInstalled throw ClassCastException here.
    return compareApps((AppInstalled)paramObject1, (AppInstalled)paramObject2);
  }

  static int compareApps(AppInstalled paramAppInstalled1, AppInstalled paramAppInstalled2)
  {
    int i = 0;
    if (paramAppInstalled2 == paramAppInstalled1)
      return i;
    if ((paramAppInstalled1.isHidden()) && (!paramAppInstalled2.isHidden()))
    {
      i = 1;
    }
    else if ((!paramAppInstalled1.isHidden()) && (paramAppInstalled2.isHidden()))
    {
      i = -1;
    }
    else if ((paramAppInstalled1.isContact()) && (!paramAppInstalled2.isContact()))
    {
      i = 1;
    }
    else if ((!paramAppInstalled1.isContact()) && (paramAppInstalled2.isContact()))
    {
      i = -1;
    }
    else
    {
      // Both items now share hidden and contact state. A null or unknown mode leaves 0, so the
      // tie-break below decides alone.
      if (AppSwapApplication.sortMode != null)
      {
        if ("usage".equals(AppSwapApplication.sortMode))
        {
          // Launchers count as zero. Larger totals go first: A with 5000 and B with 2000 gives l1
          // = 3000, so -1 and A leads.
          long l1 = paramAppInstalled1.isLauncher() ? 0L : paramAppInstalled1.getTotalTimeInForeground();
          long l2 = paramAppInstalled2.isLauncher() ? 0L : paramAppInstalled2.getTotalTimeInForeground();
          l1 -= l2;
          if (l1 > 0L)
            return -1;
          if (l1 < 0L)
            return 1;
          i = 0;
        }
        else if ("recent".equals(AppSwapApplication.sortMode))
        {
          long l1 = paramAppInstalled1.isLauncher() ? 0L : paramAppInstalled1.getLastTimeUsed();
          long l2 = paramAppInstalled2.isLauncher() ? 0L : paramAppInstalled2.getLastTimeUsed();
          l1 -= l2;
          if (l1 > 0L)
            return -1;
          if (l1 < 0L)
            return 1;
          i = 0;
        }
        else if ("mru".equals(AppSwapApplication.sortMode))
        {
          // More launches go first; equal counts fall through with i at 0.
          i = paramAppInstalled1.getAppLaunch() - paramAppInstalled2.getAppLaunch();
          if (i > 0)
            return -1;
          if (i < 0)
            return 1;
        }
        else if ("manual".equals(AppSwapApplication.sortMode))
        {
          // Unpinned items (-1) count as the highest position.
          int j = paramAppInstalled1.getPinPosition() == -1 ? Integer.MAX_VALUE : paramAppInstalled1.getPinPosition();
          int k = paramAppInstalled2.getPinPosition() == -1 ? Integer.MAX_VALUE : paramAppInstalled2.getPinPosition();
          // A smaller position sorts earlier, as in the manual grid, so unpinned items come last.
          i = j - k;
          if (i > 0)
            return 1;
          if (i < 0)
            return -1;
        }
        else
        {
          i = 0;
        }
      }
      else
      {
        i = 0;
      }
      // Checking only the first item is enough, since both are contacts or neither by now. Between
      // contacts with different update times, the newer goes first.
      if ((paramAppInstalled1.isContact()) && (paramAppInstalled1.getLastTimeUpdated() != paramAppInstalled2.getLastTimeUpdated()))
      {
        if (paramAppInstalled1.getLastTimeUpdated() - paramAppInstalled2.getLastTimeUpdated() > 0L)
          i = -1;
        else
          i = 1;
      }
      else if (paramAppInstalled1.getName() != paramAppInstalled2.getName())
      {
        // A null name sorts first. Equal strings held in different objects still reach compareTo
        // and give 0.
        if (paramAppInstalled1.getName() == null)
          i = -1;
        else if (paramAppInstalled2.getName() == null)
          i = 1;
        else
        {
          // Order comes from the T9 names, clamped to -1 or 1.
          i = paramAppInstalled1.getT9Name().compareTo(paramAppInstalled2.getT9Name());
          if (i > 0)
            i = 1;
          else if (i < 0)
            i = -1;
        }
      }
    }
    return i;
  }
}
