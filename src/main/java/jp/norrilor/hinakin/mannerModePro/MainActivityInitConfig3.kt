package jp.norrilor.hinakin.mannerModePro

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for a list of IconOrderTable.
 */
class MainActivityInitConfig3 : TypeToken<ArrayList<IconOrderTable>>() {

}
