package ch.dorlavo.library.desktop.core.res

import ch.dorlavo.library.desktop.core.util.Disposable
import java.util.Locale
import java.util.ResourceBundle
import javafx.beans.binding.Binding
import javafx.beans.property.ReadOnlyObjectProperty

/**
 * Represents a language bundle and a country bundle
 * Specific location bundle are not supported
 */
interface Resource : Disposable {

    /**
     * Specifies if the default should be used if country is not supported or empty
     */
    val shouldSetDefaultLocale: Boolean

    /**
     * The bundle fall back name
     */
    val defaultLocale: Locale?

    /**
     * represents the supported country code of this resource
     */
    val countryCode: String?

    /**
     * updates the locale depending if the language is supported
     */
    fun setLanguage(language: String): Boolean

    /**
     * updates the locale depending if the locale is supported
     * Important: if this returns true the resourceBundleProperty is only invalided after
     * [javafx.application.Platform.runLater]
     */
    fun setLocale(locale: Locale): Boolean

    /**
     * Notifies if the locale changes
     */
    fun localeProperty(): ReadOnlyObjectProperty<Locale>

    /**
     * Values match of #localValue
     */
    fun getLocale(): Locale?

    /**
     * Notifies if the resource bundle changes
     */
    fun resourceBundleProperty(): ReadOnlyObjectProperty<ResourceBundle>

    /**
     * Registers a listener which gets notified if the locale changes
     */
    fun addLocaleChangeListener(listener: LocaleChangeListener)

    /**
     * Removes a listener from locale change listeners
     */
    fun removeLocaleChangeListener(listener: LocaleChangeListener)

    /**
     * Values match of #value
     */
    fun getResourceBundle(): ResourceBundle?

    fun getSafeString(key: String): String

    /**
     * Unlike getString, the safe variants always return a non-null String.
     */
    fun getSafeString(locale: Locale, key: String): String

    fun getSafeString(key: String, vararg args: Any): String

    fun getSafeString(locale: Locale, key: String, vararg args: Any): String

    fun getString(key: String): String?

    fun getString(key: String, vararg args: Any): String?

    fun getBoolean(key: String): Boolean?

    fun getBoolean(key: String, defaultValue: Boolean?): Boolean?

    fun getInteger(key: String): Int?

    fun getInteger(key: String, defaultValue: Int?): Int?

    fun getLong(key: String): Long?

    fun getLong(key: String, defaultValue: Long?): Long?

    fun getDouble(key: String): Double?

    fun getDouble(key: String, defaultValue: Double?): Double?

    fun getBinding(key: String, vararg parameter: Any): Binding<String>

    /**
     * The binding's type follows defaultValue, which may be null.
     */
    fun <T> getBinding(key: String, defaultValue: T?, vararg parameter: Any): Binding<T>

    /**
     * Keys missing here are then resolved through parentResource.
     */
    fun setParentResource(parentResource: Resource)

    /**
     * returns the resource which is responsible for the passkeys which can't found in this resource
     */
    val parentResource: Resource?

}
