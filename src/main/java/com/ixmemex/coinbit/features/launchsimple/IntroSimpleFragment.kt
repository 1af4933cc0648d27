/*
 * Adds only a factory, which fills the arguments through IntroFragment's withArgs and casts the
 * result back to this type.
 */
package com.ixmemex.coinbit.features.launchsimple

import intro.IntroFragment

class IntroSimpleFragment : IntroFragment() {
    companion object {
        fun newInstance(animation: Int, title: String, message: String, position: Int, isLast: Boolean) =
            IntroSimpleFragment().withArgs(animation, title, message, position, isLast) as IntroSimpleFragment
    }
}
