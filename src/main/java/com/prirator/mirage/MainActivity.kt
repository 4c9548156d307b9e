/*
 * Hosts the Compose UI and binds the process-wide services to this activity's lifecycle. onCreate
 * takes the services from the application and passes them, with a nearby source, to RootView
 * through composition locals. onStart and onStop turn nearby advertising, availability watching
 * and location visibility on and off. onResume and onPause clear and set a "system" wait on
 * updates. Deep links from creation and from onNewIntent both go through takeLink into
 * incomingLink, which RootView clears with its callback once it has used the link.
 */
package com.prirator.mirage

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.lifecycleScope

import com.prirator.mirage.nearby.NearbySourceFactory
import com.prirator.mirage.ui.friends.LocalNearbySource
import com.prirator.mirage.ui.glass.ProvideGlassEnvironment
import com.prirator.mirage.ui.shell.RootView
import com.prirator.mirage.ui.theme.MirageTheme

class MainActivity : ComponentActivity() {
    /**
     * A deep link waiting to be opened. Set when the activity is first created
     * (a cold link) and again when one arrives on a live activity. Cleared once
     * the root view has consumed it.
     */
    private val incomingLink = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light system bar icons over transparent bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        val services = (application as MirageApplication).services
        // savedInstanceState is null only on a fresh creation. After rotation or a restore, the
        // intent is the same one as before, so it would otherwise open the same link and push a
        // second time.
        if (savedInstanceState == null) {
            takeLink(intent)
            services.push.open(intent)
        }
        // This runs on every creation, including after rotation, so the nearby source is rebuilt
        // from the current launching intent each time.
        val nearbySource = NearbySourceFactory.create(this, intent, services)
        setContent {
            MirageTheme {
                ProvideGlassEnvironment {
                    CompositionLocalProvider(
                        LocalAppServices provides services,
                        LocalNearbySource provides nearbySource,
                    ) {
                        // incomingLink is Compose state, so a link set later by onNewIntent
                        // recomposes RootView with the new value. The lambda resets it to null
                        // after use.
                        RootView(
                            incomingLink.value,
                            { incomingLink.value = null },
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (application as MirageApplication).services.updates.setWait("system", false)
    }

    /**
     * The wait is set before super.onPause. onResume clears the same "system" key, so updates are
     * held whenever the activity is not in the foreground.
     */
    override fun onPause() {
        (application as MirageApplication).services.updates.setWait("system", true)
        super.onPause()
    }

    override fun onDestroy() {
        // Rotation destroys and immediately recreates the Activity in the same
        // process. Hold updates across that short gap.
        if (isChangingConfigurations) {
            (application as MirageApplication).services.updates.setWait("recreation", true)
        }
        super.onDestroy()
    }

    /**
     * Nearby discovery and advertising run only while the activity is visible.
     */
    override fun onStart() {
        super.onStart()
        val services = (application as MirageApplication).services
        // Start watching for availability changes and re-probe the current state.
        services.nearbyAvailability.watch()
        services.nearbyAvailability.refresh()
        // The advertiser gets lifecycleScope, so its work also ends when the activity is
        // destroyed. onStop stops it earlier, when the activity is hidden.
        services.nearbyAdvertiser.start(lifecycleScope)
        // Location tracking follows the Activity's visibility, not the process.
        services.location.activityVisible(true)
        services.location.ensureTracking("open")
    }

    override fun onStop() {
        val services = (application as MirageApplication).services
        // This tears down in the reverse of what onStart started, so every visible period begins
        // with a new watch and a new advertiser.
        services.nearbyAdvertiser.stop()
        services.nearbyAvailability.unwatch()
        // Rotation destroys and recreates the Activity in the same process; don't
        // report the activity as hidden for that short gap.
        if (!isChangingConfigurations) {
            services.location.activityVisible(false)
        }
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link that arrives on a live activity replaces any pending link that RootView has not
        // consumed yet.
        takeLink(intent)
        (application as MirageApplication).services.push.open(intent)
    }

    private fun takeLink(intent: Intent) {
        // Only ACTION_VIEW intents that carry a data URI set the link. Any other intent, or a null
        // data URI, leaves the pending link as it is.
        if (intent.action == Intent.ACTION_VIEW) {
            intent.data?.let { incomingLink.value = it.toString() }
        }
    }
}
