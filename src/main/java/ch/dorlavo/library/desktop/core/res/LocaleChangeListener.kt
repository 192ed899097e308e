/*
 * Callback receiving the previous and new locale, either possibly null.
 */
package ch.dorlavo.library.desktop.core.res

import java.util.Locale

interface LocaleChangeListener {

    fun onLocaleChange(old: Locale?, locale: Locale?)

}
