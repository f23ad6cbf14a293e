// Plain stand-in for the Vungle ads SDK's media view: the container its native media plays in.
package com.vungle.ads.internal.ui.view

import android.content.Context
import android.widget.FrameLayout

class MediaView(context: Context) : FrameLayout(context)
