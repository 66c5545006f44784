/*
 * Bound callable reference to MainActivity.openUrl, so the activity's openUrl can be passed
 * wherever a one-argument String callback is expected.
 */
package store.stranici.dedvpn

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AccountOpenUrlFunction(activity: MainActivity) :
    FunctionReferenceImpl(1, activity, MainActivity::class.java, "openUrl", "openUrl(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(url: String) {
        (receiver as MainActivity).openUrl(url)
    }
}
