/*
 * Builds its screen in code as one padded TextView holding the app name followed by the installed
 * package's versionName.
 */
package fennevio.apps.undelete.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import fennevio.apps.undelete.R

/** Shows the app's name and version. */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.about)
        val text = TextView(this)
        text.text = getString(R.string.app_name) + " " + packageManager.getPackageInfo(packageName, 0).versionName
        text.setPadding(32, 32, 32, 32)
        setContentView(text)
    }
}
