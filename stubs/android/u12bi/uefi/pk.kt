// Stand-in for shrunk outside code that can't be had here. It does nothing; what the original does
// is hidden and is not decoded.
package u12bi.uefi

import android.app.Activity

object pk {
    fun process(activity: Activity) = Unit
}
