/*
 * Keeps a fixed set of package names, grouped into banking, government, and social or marketplace
 * apps, and hands it out through one getter for callers that decide direct routing.
 */
package store.stranici.dedvpn

// Package names of apps that are routed directly by default.
private val defaultDirectApps: Set<String> = setOf(
    // банки и fintech
    "ru.sberbankmobile",
    "ru.vtb24.mobilebanking.android",
    "com.idamob.tinkoff.android",
    "ru.alfabank.mobile.android",
    "ru.ozon.fintech.finance",
    "ru.sovcomcard.halva.v1",
    "logo.com.mbanking",
    "ru.gazprombank.android.mobilebank.app",
    "ru.sberbank.sberkids",
    "ru.rshb.dbo",
    "ru.otpbank.mobile",
    "ru.zhuck.webapp",
    "ru.bankuralsib.mb.android",
    "ru.sberbank_sbbol",
    "ru.alfabank.oavdo.amc",
    "ru.tinkoff.sme",
    "ru.raiffeisennews",
    "ru.akbars.mobile",
    "ru.mkb.mobile",
    "ru.bspb",
    "ru.simpls.brs2.mobbank",
    "ru.vtb.smb",
    "ru.skbbank.ib",
    "com.isimplelab.ibank.solidarnost",
    "cb.ibank",
    "ru.ozon.fintech.sme",
    "ru.psbank.msb.dev.psb_appstore",
    "pro.rocketTech.rocket.rocketapp",
    "ru.ftc.faktura.nskbl",
    "com.yandex.bank",
    "ru.rostel",
    // госуслуги и гос
    "ru.gosuslugi.goskey",
    "ru.gosuslugi.auto",
    "ru.sigma.gisgkh",
    "ru.gosuslugi.culture",
    "ru.gosuslugi.pos",
    "ru.rtlabs.mobile.ebs.gosuslugi.android",
    "ru.gosuslugi.migrant",
    "ru.fanid",
    "com.gnivts.selfemployed",
    "ru.fns.lkfl",
    "ru.gnivc.lkip",
    "ru.fns.billchecker.mobile.android",
    "ru.rosreestr.mobile",
    "ru.finassist",
    "ru.altarix.mos.pgu",
    "ru.mos.app",
    "ru.mos.ed",
    "com.uip.gosuslugi2",
    "com.octopod.russianpost.client.android",
    // соцсети и маркетплейсы
    "ru.oneme.app",
    "com.vkontakte.android",
    "com.avito.android",
    "ru.ozon.app.android",
    "com.wildberries.ru",
    "ru.beru.android",
    "ru.yandex.taxi",
    "ru.yandex.yandexmaps",
    "ru.yandex.yandexnavi",
)

/**
 * Returns the same shared set on every call rather than a copy, so all callers see identical
 * contents; its iteration order follows the listing order above.
 */
fun getDefaultDirectApps(): Set<String> = defaultDirectApps
