/*
 * Holds one selectable icon's drawable, display name and code string.
 */
package jp.norrilor.hinakin.mannerModePro

import android.graphics.drawable.Drawable

class iconList {
    var icondrawable: Drawable? = null
    var iconname: String? = null
    var iconcode: String? = null
}
