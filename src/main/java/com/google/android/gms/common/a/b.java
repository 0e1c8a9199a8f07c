/*
 * Rebuilds an a_2 object from a Parcel in the SafeParcel layout by reading tagged fields up to the
 * end position that the header check returns. For a repeated id, the last value read wins. Ids 1
 * to 4 map to the four constructor arguments in order. A missing field stays 0 or null.
 */
package com.google.android.gms.common.a;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class b
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int thirdValue = 0;
    Uri uri = null;
    int firstValue = 0;
    int fourthValue = 0;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      // the low 16 bits of the header hold the field id
      switch (0xFFFF & header)
      {
      default: 
        // Unknown ids are skipped rather than rejected, so extra fields do not stop the read.
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1: 
        firstValue = SafeParcelReader.readInt(parcel, header);
        break;
      case 2: 
        uri = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
        break;
      case 3: 
        thirdValue = SafeParcelReader.readInt(parcel, header);
        break;
      case 4: 
        fourthValue = SafeParcelReader.readInt(parcel, header);
      }
    }
    // Checks that reading stopped exactly at the object's end before the object is built.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new a_2(firstValue, uri, thirdValue, fourthValue);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    // Entries start out null.
    return new a_2[size];
  }
}
