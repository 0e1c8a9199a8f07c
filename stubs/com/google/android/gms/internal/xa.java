// Stand-in for Play services' parcel reader, written from b.java's calls alone.
// Layout: every header is an int whose low 16 bits are the field id; the next int is the size in
// bytes of what follows. The object's own header comes first, its size covering all its fields.
package com.google.android.gms.internal;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public final class xa {

  private xa() {
  }

  private static int size(Parcel parcel) {
    return parcel.readInt();
  }

  /** Reads the object's header and gives the position where the object ends. */
  public static int a(Parcel parcel) {
    parcel.readInt();
    int size = size(parcel);
    return parcel.dataPosition() + size;
  }

  /** Skips a field. */
  public static void b(Parcel parcel, int header) {
    int size = size(parcel);
    parcel.setDataPosition(parcel.dataPosition() + size);
  }

  /** Reads an int field. */
  public static int d(Parcel parcel, int header) {
    size(parcel);
    return parcel.readInt();
  }

  /** Reads a Parcelable field with the given creator. */
  public static <T extends Parcelable> T a(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    int size = size(parcel);
    int start = parcel.dataPosition();
    T value = creator.createFromParcel(parcel);
    parcel.setDataPosition(start + size);
    return value;
  }

  /** Refuses a parcel whose position is not at the object's end. */
  public static void t(Parcel parcel, int end) {
    if (parcel.dataPosition() != end) {
      throw new BadParcelableException("Object should end at " + end + " but ends at " + parcel.dataPosition());
    }
  }
}
