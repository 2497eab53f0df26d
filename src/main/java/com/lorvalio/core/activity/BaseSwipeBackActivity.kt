package com.lorvalio.core.activity

/**
 * A secondary screen: going back slides it out to the right.
 */
abstract class BaseSwipeBackActivity : SuperActivity() {

    override fun onBackPressed() {
        super.onBackPressed()
        // 0 leaves the screen beneath without an enter animation.
        overridePendingTransition(0, com.lorvalio.core.R.anim.translation_right_out)
    }
}
