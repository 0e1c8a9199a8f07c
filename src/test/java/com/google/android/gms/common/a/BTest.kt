/*
 * Checks what b's createFromParcel and newArray return for parcels written with Play services'
 * SafeParcelWriter. parcelOf frames the fields in an object header and rewinds the parcel. One
 * test writes fields out of id order, with an extra id 7, and expects an a_2 holding fields 1 to
 * 4. The other cuts the header's size short and expects a ParseException.
 */
package com.google.android.gms.common.a

import android.net.Uri
import android.os.Parcel
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BTest {

    /** Writes an object with Play services' parcel writer, its fields written by [write]. */
    private fun parcelOf(write: (Parcel) -> Unit): Parcel {
        val parcel = Parcel.obtain()
        // Returns where the header starts, so finishObjectHeader can fill in the object's size
        // once the fields are written.
        val start = SafeParcelWriter.beginObjectHeader(parcel)
        write(parcel)
        SafeParcelWriter.finishObjectHeader(parcel, start)
        // Rewinds so the reader starts at the object header.
        parcel.setDataPosition(0)
        return parcel
    }

    @Test
    fun readsFieldsInAnyOrderAndSkipsUnknownIds() {
        val uri = Uri.parse("content://media/1")
        val parcel = parcelOf {
            SafeParcelWriter.writeInt(it, 4, 40)
            SafeParcelWriter.writeParcelable(it, 2, uri, 0, false)
            // Id 7 is not among a_2's fields, and the test expects it to be skipped.
            SafeParcelWriter.writeString(it, 7, "unknown", false)
            SafeParcelWriter.writeInt(it, 1, 10)
            SafeParcelWriter.writeInt(it, 3, 30)
        }

        val value = b().createFromParcel(parcel) as a_2
        assertEquals(listOf(10, 30, 40), listOf(value.firstValue, value.thirdValue, value.fourthValue))
        assertEquals(uri, value.uri)
        // The test expects newArray to give an all-null array of the requested length.
        assertArrayEquals(arrayOfNulls<a_2>(2), b().newArray(2))
    }

    @Test
    fun refusesAFieldRunningPastTheObjectsEnd() {
        val parcel = parcelOf {
            SafeParcelWriter.writeInt(it, 1, 10)
            SafeParcelWriter.writeInt(it, 3, 30)
        }
        // The object's size now ends it inside field 3.
        parcel.setDataPosition(4)
        // The body begins at 8, after the header and size ints, so its true size is dataSize - 8.
        // Two int fields of 8 bytes each make 16; writing 12 ends the object after field 3's
        // header and before its value.
        parcel.writeInt(parcel.dataSize() - 8 - 4)
        parcel.setDataPosition(0)

        assertThrows(SafeParcelReader.ParseException::class.java) { b().createFromParcel(parcel) }
    }
}
