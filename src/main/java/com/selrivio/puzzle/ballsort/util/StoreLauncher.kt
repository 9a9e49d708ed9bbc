/*
 * Checks whether an app is installed and opens an app's store listing. openStorePage first sends
 * the link to the store app directly. If that launch throws, it logs the error and retries the
 * same link with no target package, so any app that handles it can open it. A second failure is
 * only logged.
 */
package com.selrivio.puzzle.ballsort.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object StoreLauncher {

    /**
     * Counts an app as installed only if it has a launch intent, so a package with no launcher
     * entry reports false.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return context.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    fun openStorePage(context: Context, packageName: String?) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName +
                            "&referrer=utm_source%3Dunblockit%26utm_medium%3Dpopup%26utm_campaign%3Dmoregames"
                )
            )
            intent.setPackage("com.android.vending")
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                // The first failure, for example when the store app is missing, is logged before
                // the fallback launch.
                AppLogger.logError(javaClass.simpleName, e)
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + packageName +
                                    "&referrer=utm_source%3Dunblockit%26utm_medium%3Dpopup%26utm_campaign%3Dmoregames"
                        )
                    )
                )
            } catch (e: Exception) {
                AppLogger.logError(javaClass.simpleName, e)
            }
        }

    }
}
