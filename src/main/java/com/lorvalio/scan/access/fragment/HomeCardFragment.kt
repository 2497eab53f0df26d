package com.lorvalio.scan.access.fragment

import android.os.Bundle
import androidx.fragment.app.BaseFragment
import com.lorvalio.core.util.ScreenBrightnessUtils
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.utils.UserSession

/**
 * Hosts either the enabled or disabled card, chosen by login state each time showCard runs.
 */
class HomeCardFragment : BaseFragment() {
    private val enableCardFragment : EnableCardFragment by lazy { EnableCardFragment() }
    private val disableCardFragment : DisableCardFragment by lazy { DisableCardFragment() }

    override fun getLayoutRes(): Int = R.layout.fragment_home_card

    override fun initViewCreated(savedInstanceState: Bundle?) {
        showCard()
    }

    /**
     * Hide state is forwarded by hand to whichever card is added;
     * brightness goes to full only while the enabled card is visible and is reset when hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        // The card shown is the one showCard added, which the login state may no longer match.
        if (enableCardFragment.isAdded){
            enableCardFragment.onHiddenChanged(hidden)
            if (hidden)
                ScreenBrightnessUtils.resetBrightness(requireActivity())
            else
                ScreenBrightnessUtils.setBrightness(requireActivity(),1f)
        }else if (disableCardFragment.isAdded){
            disableCardFragment.onHiddenChanged(hidden)
        }
    }
    fun showCard()  {
        val fragment = if (UserSession.isLoggedIn()){
            enableCardFragment
        }else{
            disableCardFragment
        }

        // replace swaps the single child in the container, so calling showCard again after login
        // changes shows the other card.
        childFragmentManager.beginTransaction().setCustomAnimations(R.anim.alpha_0_1,R.anim.alpha_1_0)
            .replace(R.id.container,fragment).commit()
    }
}
