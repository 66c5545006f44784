package store.stranici.dedvpn

// Bound reference to MainActivity.saveProfile(name, content).
internal fun MainActivity.saveProfileReference(): (String, String) -> Unit = this::saveProfile
