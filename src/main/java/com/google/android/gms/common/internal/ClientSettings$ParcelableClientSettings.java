/*
 * Carries client settings (version code, account name, scopes, connection flags, client name) as a
 * SafeParcelable, with writing delegated to the static CREATOR's class.
 */
package com.google.android.gms.common.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class ClientSettings$ParcelableClientSettings implements SafeParcelable
{
  public static final ParcelableClientSettingsCreator CREATOR;
  final int connectionFlags;
  final List scopes;
  final int versionCode;
  final String accountName;
  final String clientName;
  
  static
  {
    CREATOR = new ParcelableClientSettingsCreator();
  }
  
  ClientSettings$ParcelableClientSettings(int versionCode, String accountName, List scopes, int connectionFlags, String clientName)
  {
    this.scopes = new ArrayList();
    this.versionCode = versionCode;
    this.accountName = accountName;
    // Copies the caller's scopes into a fresh list so later changes to that list don't show here;
    // a null argument throws NullPointerException.
    this.scopes.addAll(scopes);
    this.connectionFlags = connectionFlags;
    this.clientName = clientName;
  }
  
  @Override
  public final int describeContents()
  {
    // Zero reports no file descriptors in the parcelled contents.
    return 0;
  }
  
  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    // The write flags are not passed on.
    ParcelableClientSettingsCreator.writeToParcel(this, parcel);
  }
}
