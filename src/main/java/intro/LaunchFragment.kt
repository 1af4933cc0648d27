package intro

/**
 * The last intro page of Launch3, with the start button.
 */
class LaunchFragment : IntroFragment()
