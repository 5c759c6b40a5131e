/*
 * Adapts SelfieLivenessActivity to the Activity Result API: createIntent builds the launch intent
 * from the options, and parseResult turns the returned code and extras into a
 * SelfieLivenessResult.
 */
package com.elvalio.selfieliveness

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class SelfieLivenessContract : ActivityResultContract<SelfieLivenessOptions, SelfieLivenessResult>() {

    override fun createIntent(context: Context, input: SelfieLivenessOptions): Intent =
        Intent(context, SelfieLivenessActivity::class.java).apply {
            // The extra is only added for a non-null threshold, so it is absent otherwise.
            input.smileThreshold?.let { putExtra(SelfieLivenessActivity.EXTRA_SMILE_THRESHOLD, it) }
        }

    override fun parseResult(resultCode: Int, intent: Intent?): SelfieLivenessResult {
        val path = intent?.getStringExtra(SelfieLivenessActivity.EXTRA_SELFIE_PATH)
        val reason = intent?.getStringExtra(SelfieLivenessActivity.EXTRA_FAIL_REASON)
        // Passing needs RESULT_OK and a path, so RESULT_OK without a path fails, and a null intent
        // leaves every field false or null.
        return SelfieLivenessResult(
            passed = resultCode == Activity.RESULT_OK && path != null,
            selfiePath = path,
            failReason = reason,
        )
    }
}
