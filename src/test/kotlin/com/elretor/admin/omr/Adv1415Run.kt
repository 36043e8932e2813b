package com.elretor.admin.omr

import com.elretor.admin.idleUntil

/** Waits until the screen has shown [n] more camera frames. */
fun framesShown(screen: OmrReaderActivity, n: Int): Boolean {
    var seen = 0; var last = screen.cameraBitmap.value
    return idleUntil { if (screen.cameraBitmap.value !== last) { seen++; last = screen.cameraBitmap.value }; seen >= n }
}
