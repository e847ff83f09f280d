package com.cytavex.tetriskontrol

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Helpers that the tests and Play share: the dialog on screen, a pick in it, the background work let through
internal fun openDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

internal fun pick(text: String) {
    val d = openDialog()!!
    val items = d.listView?.adapter
    val i = (0 until (items?.count ?: 0)).firstOrNull { items!!.getItem(it).toString() == text }
    if (i != null) shadowOf(d.listView).performItemClick(i)
    else listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { d.getButton(it) }.first { it.text == text }.performClick()
    settle()
}

internal fun settle() = repeat(20) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
