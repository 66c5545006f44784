/*
 * Function object passing its string argument to the activity's toggleFavorite.
 */
package store.stranici.dedvpn

private class ToggleFavoriteCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = activity.toggleFavorite(value)
}
