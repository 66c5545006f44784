/*
 * Lists the selectable theme presets, each pairing a title with a short caption describing its
 * colours.
 */
package store.stranici.dedvpn

enum class ThemePreset(val title: String, val caption: String) {
    OCEAN("Ночной океан", "Тёмно-синяя · бирюза"),
    NEON("Неон", "Индиго · сиреневый свет"),
    BIRCH("Берёза", "Светлая · шалфей"),
    AMBER("Янтарь", "Тёплая тёмная · золото"),
    WINTER("Зимняя ночь", "Снег · хвоя"),
    SYSTEM("Как в системе", "По настройкам телефона"),
}
