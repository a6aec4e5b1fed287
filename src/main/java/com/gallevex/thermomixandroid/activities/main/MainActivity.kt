/*
 * Turns the back key into a confirmation: back shows an EXIT_APP CustomDialog, and only its accept
 * finishes the activity, since the default back handling is never called.
 */
package com.gallevex.thermomixandroid.activities.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.dialog.CustomDialog
import com.gallevex.thermomixandroid.fragments.TrendyFragment

/**
 * Holds the screen chosen in the footer menu (WorkFlow, placed by the layout) in f_mainFragment,
 * starting with the trendy screen.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Only on a first start: after a rotation the fragment manager restores the shown screen,
        // which another replace would reset to trendy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.f_mainFragment, TrendyFragment())
                .commit()
        }
    }

    override fun onBackPressed() {
        val dialog = CustomDialog.createDialog(CustomDialog.DialogType.EXIT_APP)
        dialog.setListener(object : CustomDialog.DialogListener {
            override fun onAccept() {
                finish()
            }
        })
        dialog.show(supportFragmentManager, "")
    }
}
