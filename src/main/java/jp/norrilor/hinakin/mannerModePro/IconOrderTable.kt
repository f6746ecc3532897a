/*
 * Holds one widget slot's index into the icon list and its enabled flag.
 */
package jp.norrilor.hinakin.mannerModePro

class IconOrderTable(order: Int?,
                     enable: Boolean?) {
    var myorder: Int? = order
    var enable: Boolean? = enable
}
