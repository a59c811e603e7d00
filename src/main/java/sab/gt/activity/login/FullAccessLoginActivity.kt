/*
 * A full-access login screen built on the base login activity with a demo login panel. The panel
 * is bound to the FAQ button and divider ids. The toolbar's navigation icon acts as back, and a
 * version string is written into the version text view.
 */
package sab.gt.activity.login

import android.os.Bundle
import android.widget.TextView
import sab.gt.app.R
import app.shared.activity.login.DemoLoginPanel
import app.shared.ui.TwsToolbar

class FullAccessLoginActivity : BaseFullAccessLoginActivity<DemoLoginPanel>() {

    override fun contentLayoutId() = R.layout.login_rtao

    override fun provideLoginLogic() =
            DemoLoginPanel(this, R.id.paperFaqButton, R.id.paperFaqDivider)

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The navigation view may be absent, and then no back handler is attached.
        val twsToolbar = findViewById<TwsToolbar>(R.id.twsToolbar0)
        twsToolbar.navigationView?.setOnClickListener {
            onBackPressed()
        }
    }
    override fun setVersion(versionStr: CharSequence?) {
        findViewById<TextView>(R.id.text_version).text = versionStr
    }
}
