/*
 * Keeps the server profile list and an optional subscription as one JSON document in an encrypted
 * file, rereading the file on every call instead of caching it. Each mutator reads the current
 * library, builds a new one and writes it through save, which also bumps an in-memory revision
 * counter that observers can collect. The public members hold the object's lock, so one
 * read-modify-write cannot interleave with another in the same process.
 */
package store.stranici.dedvpn.profile

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object ProfileStore {
    private val storage = EncryptedFile("profiles-v1.enc", "ded-vpn-profile-store-v1")
    /**
     * Starts at 0 whenever the object is initialized and is never persisted, so it counts saves in
     * this process, not stored data.
     */
    private val savedRevision = MutableStateFlow(0)

    /** Incremented after every save of the profile library. */
    val revision: StateFlow<Int> = savedRevision.asStateFlow()

    @Synchronized
    fun library(context: Context): ProfileLibrary {
        // A null read, such as a missing file, yields an empty library.
        val raw = storage.read(context) ?: return ProfileLibrary()
        // Older data stored a bare array of profiles.
        val root = if (raw.startsWith("[")) JSONObject().put("profiles", JSONArray(raw)) else JSONObject(raw)
        // getJSONArray throws JSONException when the key is absent.
        val array = root.getJSONArray("profiles")
        val profiles = (0 until array.length()).map { ServerProfile.fromJson(array.getJSONObject(it)) }
        // A missing or JSON-null subscription becomes null.
        val subscription = root.optJSONObject("subscription")?.let(Subscription::fromJson)
        return ProfileLibrary(profiles, subscription)
    }

    fun load(context: Context): List<ServerProfile> = library(context).profiles

    @Synchronized
    fun add(context: Context, profile: ServerProfile): List<ServerProfile> {
        val current = library(context)
        // Appends at the end without checking for an existing id.
        return save(context, current.copy(profiles = current.profiles + profile)).profiles
    }

    @Synchronized
    fun remove(context: Context, id: String): List<ServerProfile> {
        val current = library(context)
        // Drops every profile with that id; an unknown id still saves and bumps the revision.
        return save(context, current.copy(profiles = current.profiles.filterNot { it.id == id })).profiles
    }

    /** Replaces the subscription and its profiles while keeping manual profiles. */
    @Synchronized
    fun replaceSubscription(
        context: Context,
        download: SubscriptionDownload
    ): ProfileLibrary {
        // Downloaded profiles come first, followed by manual ones in their stored order.
        val manual = library(context).profiles.filterNot { it.fromSubscription }
        return save(context, ProfileLibrary(download.profiles + manual, download.subscription))
    }

    /**
     * Replaces the subscription only if the stored one still equals [expected];
     * otherwise leaves the stored state untouched and returns null.
     */
    @Synchronized
    fun refreshSubscription(
        context: Context,
        expected: Subscription?,
        download: SubscriptionDownload
    ): ProfileLibrary? {
        val current = library(context)
        // Compared with equals, so a null expected matches only when no subscription is stored.
        if (current.subscription != expected) return null
        val manual = current.profiles.filterNot { it.fromSubscription }
        return save(context, ProfileLibrary(download.profiles + manual, download.subscription))
    }

    /**
     * Only the profiles are passed, so the subscription is left to ProfileLibrary's default.
     */
    @Synchronized
    fun removeSubscription(context: Context): ProfileLibrary =
        save(
            context,
            ProfileLibrary(library(context).profiles.filterNot { it.fromSubscription })
        )

    /**
     * Relies on every caller already holding the lock; if write throws, the revision is not
     * bumped.
     */
    private fun save(context: Context, library: ProfileLibrary): ProfileLibrary {
        val profiles = JSONArray().also { array -> library.profiles.forEach { array.put(it.toJson()) } }
        val root = JSONObject()
            .put("profiles", profiles)
            .put("subscription", library.subscription?.toJson())
        // A null subscription makes put remove the key, which library reads back as null.
        storage.write(context, root.toString())
        savedRevision.value = savedRevision.value + 1
        return library
    }
}
