/*
 * Shows the disclosure screen and returns the user's choice to the calling activity as a result.
 * The result starts as RESULT_CANCELED with no data. The accept button returns RESULT_OK with the
 * extra keyed by disclosureAction set to "ACCEPT". The reject button and the toolbar home arrow
 * both return RESULT_OK with "REJECT".
 */
package jp.norrilor.hinakin.mannerModePro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class Disclosure : AppCompatActivity() {
    companion object {
        /**
         * Serves both as the extra key for the answer string and as the action name callers can
         * match on.
         */
        const val disclosureAction = "jp.norrilor.hinakin.mannerModePro.DISCLOSURE"
    }

    private val mOnOkClickListener = View.OnClickListener {

        val intent = Intent()
        intent.putExtra(disclosureAction, "ACCEPT")
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
    private val mOnCancelClickListener = View.OnClickListener {
        val intent = Intent()
        intent.putExtra(disclosureAction, "REJECT")
        this.setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any button is pressed, so leaving by the back button still gives a cancelled
        // result with no answer extra.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.disclosure)
        findViewById<View>(R.id.acceptDisclosure).setOnClickListener(mOnOkClickListener)
        findViewById<View>(R.id.rejectDisclosure).setOnClickListener(mOnCancelClickListener)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow counts as a rejection, not a plain cancel, so the caller gets the
            // same answer as from the reject button.
            android.R.id.home -> {
                val intent = Intent()
                intent.putExtra(disclosureAction, "REJECT")
                setResult(Activity.RESULT_OK, intent)
                finish()
                Log.i("hinadebug", "rejected!!!!!")
                return true
            }
        }
        // Any other menu item goes to the default handling.
        return super.onOptionsItemSelected(item)
    }

}
