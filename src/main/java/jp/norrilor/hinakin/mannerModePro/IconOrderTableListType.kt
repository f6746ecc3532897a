package jp.norrilor.hinakin.mannerModePro

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for a list of IconOrderTable, carrying the generic list type that erasure would
 * otherwise lose.
 */
class IconOrderTableListType : TypeToken<ArrayList<IconOrderTable>>() {

}
