/*
 * Runs the manifest's launcher activity once under Robolectric as a smoke run. Native graphics
 * mode is on so that drawing into a Bitmap gives real pixels. It asserts nothing and reports only
 * to stdout and a PNG file.
 */
package jp.norrilor.hinakin.mannerModePro

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric stands in for Android. Asks the package manager for the launcher intent,
 * starts that activity, prints the texts its screen shows and writes target/screen.png.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The activity is found through the manifest's launcher entry rather than a fixed class,
        // and !! fails the run if that entry is missing.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Prints null when no started activity has been recorded.
        println("Started ${activity.javaClass.simpleName}; it asks for: ${shadowOf(activity).nextStartedActivity?.component?.className}")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        // Sized from the laid-out decor view. createBitmap rejects a zero width or height, so this
        // depends on setup() having measured the window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
        // working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }

    private fun printTexts(view: View) {
        // isShown also drops text under hidden ancestors, and empty labels are skipped. The walk
        // is depth first, in child order.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
