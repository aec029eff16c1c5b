// Stand-in for androidx.fragment:fragment (FragmentActivity), published only on Google's Maven repository.
// The app uses no fragments; BiometricPrompt takes a FragmentActivity as its host.
package androidx.fragment.app

import androidx.activity.ComponentActivity

/**
 * Lacks the library's supportFragmentManager and fragment handling.
 */
open class FragmentActivity : ComponentActivity()
