// Stand-in for androidx.activity:activity (ActivityResult, ActivityResultLauncher), published only on Google's
// Maven repository.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

/**
 * Only launch(input); androidx's launcher also has unregister.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
