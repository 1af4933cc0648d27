/*
 * Each val copies one R.id constant under the same name and is read when the object is first used.
 * An id only finds a view through findViewById on a hierarchy inflated from a layout that declares
 * it; elsewhere the lookup returns null. Removing or renaming an id in a layout breaks compilation
 * here, so a rename must be repeated in the matching val.
 */
package views

import com.ixmemex.coinbit.R

/** The layouts' view ids under the names the screens use. */
object ViewIds {
    /**
     * btnGoogleSignIn, googleSignInButton and signInButton are three distinct ids; a view found by
     * one is not found by the others.
     */
    val btnGoogleSignIn = R.id.btnGoogleSignIn
    val clAttribution = R.id.clAttribution
    val clBackButton = R.id.clBackButton
    val clCloseButton = R.id.clCloseButton
    val clCoinGecko = R.id.clCoinGecko
    val clCompletedTasks = R.id.clCompletedTasks
    val clCountry = R.id.clCountry
    val clCryptoCompare = R.id.clCryptoCompare
    val clCryptoPanic = R.id.clCryptoPanic
    val clCurrency = R.id.clCurrency
    val clErrorButton = R.id.clErrorButton
    val clFaq = R.id.clFaq
    val clFeedback = R.id.clFeedback
    val clInvite = R.id.clInvite
    val clLobstrRedeem = R.id.clLobstrRedeem
    val clNewAccount = R.id.clNewAccount
    val clPrivacy = R.id.clPrivacy
    val clRate = R.id.clRate
    val clRedeem = R.id.clRedeem
    val clRedeemInfo = R.id.clRedeemInfo
    val clReferral = R.id.clReferral
    /**
     * clRefreshCoins, ivRefreshCoins and pbRefreshCoins are separate ids, as are the three
     * Exchanges ones, so each view of a refresh control is looked up on its own.
     */
    val clRefreshCoins = R.id.clRefreshCoins
    val clRefreshExchanges = R.id.clRefreshExchanges
    val clReportButton = R.id.clReportButton
    val clRewardingReport = R.id.clRewardingReport
    val clTasks = R.id.clTasks
    val clTerms = R.id.clTerms
    val clTutorial = R.id.clTutorial
    val etReportDescriptionText = R.id.etReportDescriptionText
    val finishButtonGroup = R.id.finishButtonGroup
    val ftuButtonGroup = R.id.ftuButtonGroup
    val googleSignInButton = R.id.googleSignInButton
    val googleSignInContainer = R.id.googleSignInContainer
    val googleSignInLabel = R.id.googleSignInLabel
    val ivDetailsToggle = R.id.ivDetailsToggle
    val ivMenuIcon = R.id.ivMenuIcon
    val ivRefreshCoins = R.id.ivRefreshCoins
    val ivRefreshExchanges = R.id.ivRefreshExchanges
    val llLoginStatus = R.id.llLoginStatus
    /**
     * llbannerAd keeps its lower-case b; the name must match the layout id exactly.
     */
    val llbannerAd = R.id.llbannerAd
    val pbRefreshCoins = R.id.pbRefreshCoins
    val pbRefreshExchanges = R.id.pbRefreshExchanges
    val signInButton = R.id.signInButton
    val taskSpinner = R.id.taskSpinner
    val toolbar = R.id.toolbar
    val transactionDetail = R.id.transactionDetail
    val tvCountry = R.id.tvCountry
    val tvCurrency = R.id.tvCurrency
    val tvGoogleSignIn = R.id.tvGoogleSignIn
    val tvHiddenInfo = R.id.tvHiddenInfo
    val tvHideDailyBonus = R.id.tvHideDailyBonus
    val tvInprogressTitle = R.id.tvInprogressTitle
    val tvMaxFileSize = R.id.tvMaxFileSize
    val tvMaxOffers = R.id.tvMaxOffers
    val tvMaxOffersValue = R.id.tvMaxOffersValue
    val tvMenuText = R.id.tvMenuText
    val tvProgramDetails = R.id.tvProgramDetails
    val tvRedeemInfo = R.id.tvRedeemInfo
    val tvReportDescription = R.id.tvReportDescription
    val tvReportScreenshots = R.id.tvReportScreenshots
    val tvRewardingReport = R.id.tvRewardingReport
    val tvUserLabel = R.id.tvUserLabel
    val tvUserName = R.id.tvUserName
    val tvVersion = R.id.tvVersion
    val tvYoutubeAuth = R.id.tvYoutubeAuth
    val viewPager = R.id.viewPager
}
