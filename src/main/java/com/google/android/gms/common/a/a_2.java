package com.google.android.gms.common.a;

import android.net.Uri;

/**
 * The value that b reads from a parcel, its fields in field-id order 1 to 4.
 */
public final class a_2
{
  public final int firstValue;
  public final Uri uri;
  public final int thirdValue;
  public final int fourthValue;

  public a_2(int firstValue, Uri uri, int thirdValue, int fourthValue)
  {
    this.firstValue = firstValue;
    this.uri = uri;
    this.thirdValue = thirdValue;
    this.fourthValue = fourthValue;
  }
}
