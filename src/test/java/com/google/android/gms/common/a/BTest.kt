package com.google.android.gms.common.a

import android.net.Uri
import android.os.BadParcelableException
import android.os.Parcel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BTest {

    /** Writes a field in xa's layout: the header (its id), the size, then what [write] writes. */
    private fun field(parcel: Parcel, id: Int, write: (Parcel) -> Unit) {
        parcel.writeInt(id)
        val sizeAt = parcel.dataPosition()
        parcel.writeInt(0)
        write(parcel)
        val end = parcel.dataPosition()
        parcel.setDataPosition(sizeAt)
        parcel.writeInt(end - sizeAt - 4)
        parcel.setDataPosition(end)
    }

    @Test
    fun readsFieldsInAnyOrderAndSkipsUnknownIds() {
        val uri = Uri.parse("content://media/1")
        val parcel = Parcel.obtain()
        field(parcel, 0x4F45) {
            field(it, 4) { p -> p.writeInt(40) }
            field(it, 2) { p -> Uri.writeToParcel(p, uri) }
            field(it, 7) { p -> p.writeString("unknown") }
            field(it, 1) { p -> p.writeInt(10) }
            field(it, 3) { p -> p.writeInt(30) }
        }
        parcel.setDataPosition(0)

        val value = b().createFromParcel(parcel) as a_2
        assertEquals(listOf(10, 30, 40), listOf(value.firstValue, value.thirdValue, value.fourthValue))
        assertEquals(uri, value.uri)
        assertArrayEquals(arrayOfNulls<a_2>(2), b().newArray(2))
    }

    @Test
    fun refusesAFieldRunningPastTheObjectsEnd() {
        val parcel = Parcel.obtain()
        field(parcel, 0x4F45) {
            field(it, 1) { p -> p.writeInt(10) }
            field(it, 3) { p -> p.writeInt(30) }
        }
        // The object's size now ends it inside field 3.
        parcel.setDataPosition(4)
        parcel.writeInt(parcel.dataSize() - 8 - 4)
        parcel.setDataPosition(0)

        assertThrows(BadParcelableException::class.java) { b().createFromParcel(parcel) }
    }
}
