/*
 * Gives the tests one shared account and two helpers. awaitMain drives the main looper while SDK
 * work runs on other threads, and initialize uses it to wait for the single callback from
 * NorrilinInitializer. Credential.init stores the credential it builds, so tests read it back
 * later with Credential.get().
 */
package com.norrilin

import android.os.Looper
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.initializer.NorrilinInitializer
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.initializer.EchipInitializer
import com.norrilin.acuantimagepreparation.initializer.ImageProcessorInitializer
import com.norrilin.stubs.Account
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: the account the stand-ins know, and the app's part of initializing the SDK.
 */
object Sdk {
    const val OZONE = "admin.norrilin.net/ozone"
    val account = Account("norrilin-user", "s3cret", "subscription-7")

    /**
     * Runs the main looper, where the SDK's background tasks report, until the condition holds.
     */
    fun awaitMain(condition: () -> Boolean) {
        // Sets a 30 second deadline; when it passes, check throws IllegalStateException and the
        // test fails.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Nothing was reported in time" }
            // Runs whatever background tasks have posted to the main looper, then sleeps 5 ms so
            // that their threads can make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Makes the app's credential and initializes both packages through the common initializer.
     * @return null on success, else the errors the callback heard
     */
    fun initialize(endpoints: Endpoints, password: String = account.password): List<Error>? {
        val credential = Credential.init(account.username, password, account.subscription, endpoints)
        var errors: List<Error>? = null
        var calls = 0
        NorrilinInitializer.initialize(
            credential, RuntimeEnvironment.getApplication(),
            listOf(EchipInitializer(), ImageProcessorInitializer()),
            object : INorrilinPackageCallback {
                override fun onInitializeSuccess() {
                    calls++
                }

                override fun onInitializeFailed(error: List<Error>) {
                    errors = error
                    calls++
                }
            })
        awaitMain { calls > 0 }
        // Waits 50 ms and drains the looper once more, so that a late second callback would still
        // be counted by the check below.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        check(calls == 1) { "The callback heard $calls times" }
        return errors
    }

}
