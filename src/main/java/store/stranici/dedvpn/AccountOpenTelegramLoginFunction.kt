/*
 * Bound callable reference to MainActivity.openTelegramLogin, used as a String callback; invoke
 * casts the stored receiver back to MainActivity and forwards the URL.
 */
package store.stranici.dedvpn

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AccountOpenTelegramLoginFunction(activity: MainActivity) :
    FunctionReferenceImpl(1, activity, MainActivity::class.java, "openTelegramLogin", "openTelegramLogin(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(url: String) {
        (receiver as MainActivity).openTelegramLogin(url)
    }
}
