/*
 * Prepares the launcher flow around the base launcher activity. It fills a stack of launch steps,
 * choosing how many by whether the starting intent has a MIME type, then builds an environment
 * configuration. Its three configuration events are posted as sticky bus events, so subscribers
 * that register later still get them. It then initialises Twitter and Digits through Fabric with
 * credentials from string resources. getStepStack hands the stack to the base class, and
 * pushBrowserStep adds a name-entry step to it.
 */
package `in`.bravebex.launcher

import android.os.Bundle
import android.util.SparseArray
import com.digits.sdk.android.Digits
import com.bravebex.main.environment.EnvironmentConfiguration
import com.bravebex.main.environment.MainModuleConfigurationEvent
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterCore
import de.greenrobot.event.EventBus
import `in`.bravebex.asia.R
import `in`.bravebex.common.events.UserInputConfigurationEvent
import `in`.bravebex.fragments.EnterNameFragment
import `in`.bravebex.fragments.SignInDigitsFragment
import `in`.bravebex.youtube.events.RemoteVideoPlayerConfigurationEvent
import io.fabric.sdk.android.Fabric
import java.util.Arrays
import java.util.Stack

open class ShellLauncherActivity : LauncherActivityBase() {

    /**
     * Replaced with a filled configuration in onCreate, after super.onCreate has run.
     */
    private var environmentConfiguration = EnvironmentConfiguration()
    /**
     * The last pushed step is on top, so for a plain launch sign-in sits above permissions, which
     * sit above orientation.
     */
    private val launchSteps = Stack<LaunchStep>()

    /**
     * Steps are pushed before super.onCreate, so the stack is already filled when the base
     * onCreate runs. An intent with a MIME type, such as an opened image, gets only the
     * orientation step. An intent without one, or no intent at all, also gets the permissions and
     * sign-in steps.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        intent?.run {
            if (this.type != null) {
                launchSteps.push(super.createOrientationStep())
            } else {
                launchSteps.also {
                    it.push(super.createOrientationStep())
                    it.push(super.createPermissionsStep(false))
                    it.push(createSignInStep())
                }
            }

        } ?: run {
            launchSteps.also {
                it.push(super.createOrientationStep())
                it.push(super.createPermissionsStep(false))
                it.push(createSignInStep())
            }
        }

        super.onCreate(savedInstanceState)

        environmentConfiguration = EnvironmentConfiguration()
                .also { it.setRemoteVideoPlayerConfigurationEvent(RemoteVideoPlayerConfigurationEvent(true)) }
                .also {
                    it.setMainModuleConfigurationEvent(MainModuleConfigurationEvent().apply {
                        videoSource = 1
                        sceneType = MainModuleConfigurationEvent.signInWithoutScopes
                        tileIds = Arrays.asList(
                            MainModuleConfigurationEvent.tileMarket,
                            MainModuleConfigurationEvent.tileYoutube3d,
                            MainModuleConfigurationEvent.tileBrowser,
                            MainModuleConfigurationEvent.tile360Video,
                            MainModuleConfigurationEvent.tileLocalVideo,
                            MainModuleConfigurationEvent.tileApps,
                            MainModuleConfigurationEvent.tileGallery,
                            MainModuleConfigurationEvent.tileCamera,
                            MainModuleConfigurationEvent.tileYouku3d
                        )

                        actionIds = Arrays.asList(
                            MainModuleConfigurationEvent.actionSettings,
                            MainModuleConfigurationEvent.actionTutorial,
                            MainModuleConfigurationEvent.actionSignInOrProfile
                        )

                        profileTabIds = Arrays.asList(
                            MainModuleConfigurationEvent.profileTabReactions,
                            MainModuleConfigurationEvent.profileTabBookmarks
                        )

                        searchUrl = MainModuleConfigurationEvent.baiduSearchUrl
                    })
                }
                .also { it.setUserInputConfigurationEvent(UserInputConfigurationEvent(1, 0, SparseArray<Boolean>().also {
                    it.append(0, false)
                    it.append(1, false)
                })) }

        // Posted as sticky events, so a later registerSticky subscriber such as MainActivity still
        // receives the main-module configuration.
        EventBus.getDefault().postSticky(environmentConfiguration.remoteVideoPlayerConfigurationEvent)
        EventBus.getDefault().postSticky(environmentConfiguration.mainModuleConfigurationEvent)
        EventBus.getDefault().postSticky(environmentConfiguration.userInputConfigurationEvent)

        val authConfig = TwitterAuthConfig(resources.getString(R.string.twitter_key), resources.getString(R.string.twitter_secret))

        // Fabric is set up here with the Twitter and Digits kits; MainActivity makes its own
        // Fabric.with call for crash reporting.
        Fabric.with(this, TwitterCore(authConfig), Digits.Builder().withTheme(R.style.DigitsTheme).build())
    }

    override fun getStepStack(): Stack<LaunchStep> {
        return launchSteps
    }

    /**
     * Overrides the base sign-in step with SignInDigitsFragment.
     */
    override fun createSignInStep(): LaunchStep {
        return LaunchStep(SignInDigitsFragment(), false)
    }

    /**
     * Pushes onto the same stack that onCreate filled, so the name-entry step goes on top of
     * whatever steps remain.
     */
    public override fun pushBrowserStep() {
        getStepStack().push(createEnterNameStep())
    }

    fun createEnterNameStep(): LaunchStep {
        return LaunchStep(EnterNameFragment(), false)
    }
}
