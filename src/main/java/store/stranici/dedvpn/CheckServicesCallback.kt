/*
 * Function object forwarding a possibly null string to the activity's checkServices.
 */
package store.stranici.dedvpn

private class CheckServicesCallback(private val activity: MainActivity) : (String?) -> Unit {
    override fun invoke(value: String?) = activity.checkServices(value)
}
