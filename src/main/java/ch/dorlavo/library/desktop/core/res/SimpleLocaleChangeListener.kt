/*
 * Lets implementers ignore both locales and react through a no-argument onLocaleChange.
 */
package ch.dorlavo.library.desktop.core.res

import java.util.Locale

interface SimpleLocaleChangeListener : LocaleChangeListener {
    override fun onLocaleChange(old: Locale?, locale: Locale?) = onLocaleChange()

    fun onLocaleChange()
}
