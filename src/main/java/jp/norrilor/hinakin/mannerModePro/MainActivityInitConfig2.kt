package jp.norrilor.hinakin.mannerModePro

import com.google.gson.reflect.TypeToken

/**
 * Gson type token carrying the generic list type that erasure would otherwise lose.
 */
class MainActivityInitConfig2 : TypeToken<ArrayList<IconOrderTable>>() {

}
