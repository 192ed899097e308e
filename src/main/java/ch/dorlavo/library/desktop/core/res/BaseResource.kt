/*
 * Provides localized strings, flags and numbers from a properties resource bundle and keeps them
 * in step with a current locale. The current locale and its loaded bundle live in two read-only
 * JavaFX properties. setLocale and setLanguage swap the bundle (loaded once per locale, then
 * cached), forward the locale to an optional parent resource, and only then update the locale
 * property, which notifies the registered LocaleChangeListeners. Lookups read the current bundle
 * and fall back to the parent resource when a key is missing; the safe-string variants end in a
 * "!key!" marker. JavaFX bindings built on both properties recompute when the locale changes, and
 * the parameterless ones are cached per key until dispose clears them.
 */
package ch.dorlavo.library.desktop.core.res

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.Callable
import javafx.beans.binding.Binding
import javafx.beans.binding.Bindings
import javafx.beans.binding.BooleanBinding
import javafx.beans.binding.DoubleBinding
import javafx.beans.binding.IntegerBinding
import javafx.beans.binding.LongBinding
import javafx.beans.binding.StringBinding
import javafx.beans.property.ReadOnlyObjectProperty
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections

/**
 * The constructor validates its parameters in init: a null or empty package or prefix throws
 * IllegalArgumentException. When countryCode is set, it is forced onto every locale this resource
 * switches to. shouldSetDefaultLocale makes each switch also change the JVM-wide default locale.
 */
abstract class BaseResource(
        stringsContainerPackage: String? = DEFAULT_PACKAGE_NAME,
        resourceFilePrefix: String? = DEFAULT_PROPERTIES_NAME,
        override val defaultLocale: Locale? = Locale.ENGLISH,
        override val countryCode: String? = null,
        override val shouldSetDefaultLocale: Boolean = false)
    : Resource {

    /**
     * Stays null until setParentResource is called. Every lookup that misses a key delegates to it
     * when it is present.
     */
    final override var parentResource: Resource? = null
        private set

    /**
     * Holds the current locale. Bindings list it as a dependency, and its change listener drives
     * localeChangeListeners.
     */
    private val localeRO: ReadOnlyObjectWrapper<Locale>

    /**
     * Holds the bundle for the current locale. setLocale sets it before localeRO, so anything
     * reacting to the locale change already sees the new bundle.
     */
    private val resourceBundleRO: ReadOnlyObjectWrapper<ResourceBundle>

    private val bundleName: String

    /**
     * Bundles keyed by the exact locale requested. Locale switching and the explicit-locale
     * lookups share this map, so getBundle runs only once per locale.
     */
    private val localizedResourceBundles = HashMap<Locale, ResourceBundle>()

    /**
     * Holds parameterless string bindings, keyed by key alone. A later request for the same key
     * gets the first binding, whatever default it passes.
     */
    private val keyStringBindings = HashMap<String, StringBinding>()

    private val keyBooleanBindings = HashMap<String, BooleanBinding>()

    private val keyIntegerBindings = HashMap<String, IntegerBinding>()

    private val keyLongBindings = HashMap<String, LongBinding>()

    private val keyDoubleBindings = HashMap<String, DoubleBinding>()

    private val localeChangeListeners = FXCollections.observableArrayList<LocaleChangeListener>()

    /**
     * Relays each change of the locale property to all registered listeners, passing the old and
     * new locale.
     */
    private val languageListener = ChangeListener<Locale> { _, oldValue, newValue ->
        for (listener in localeChangeListeners) {
            listener.onLocaleChange(oldValue, newValue)
        }
    }

    /**
     * Lowercases the language code and adds the upper-cased countryCode when one is set. "DE" with
     * countryCode "ch" gives de_CH; with no countryCode it gives plain de.
     */
    private fun String.toLocale(): Locale {
        val countryCode = this@BaseResource.countryCode
        return if (countryCode != null) {
            Locale(this.lowercase(), countryCode.uppercase())
        } else {
            Locale(this.lowercase())
        }
    }

    /**
     * Forces countryCode onto a locale whose country differs: en_US with countryCode "GB" becomes
     * en_GB. With no countryCode, the locale passes through unchanged.
     */
    private fun Locale.checkCountry(): Locale {
        val countryCode = this@BaseResource.countryCode
        return if (countryCode == null) {
            this
        } else if (countryCode != this.country) {
            Locale(this.language, countryCode.uppercase())
        } else {
            this
        }
    }

    /**
     * Pushes this resource's current locale to the new parent right away, so both resolve keys in
     * the same language. The parent's own setLocale applies its own countryCode.
     */
    override fun setParentResource(parentResource: Resource) {
        this.parentResource = parentResource
        val locale = getLocale()
        if (locale != null) {
            this.parentResource?.setLocale(locale)
        }
    }

    @Synchronized
    override fun setLanguage(language: String): Boolean {
        return setLocale(language.toLocale())
    }

    @Synchronized
    override fun setLocale(locale: Locale): Boolean {
        // Nothing happens when the country-checked locale equals the current one.
        val current = getLocale()
        val next = locale.checkCountry()
        if (current != next) {
            // The bundle and the parent are switched before localeRO is set. Setting localeRO
            // fires the listeners and invalidates the bindings, which must then read the new
            // bundle.
            if (localizedResourceBundles[next] != null) {
                resourceBundleRO.set(localizedResourceBundles[next])
            } else {
                resourceBundleRO.set(ResourceBundle.getBundle(bundleName, next))
                localizedResourceBundles[next] = resourceBundleRO.get()
            }
            parentResource?.setLocale(next)
            localeRO.set(next)
            // Locale.setDefault changes the default for the whole JVM, which affects formatting
            // everywhere, not just in this resource.
            if (shouldSetDefaultLocale) {
                Locale.setDefault(next)
            }
        }
        return false
    }

    @Synchronized
    override fun localeProperty(): ReadOnlyObjectProperty<Locale> = localeRO.readOnlyProperty

    override fun getLocale(): Locale? {
        return localeRO.get()
    }

    @Synchronized
    override fun resourceBundleProperty(): ReadOnlyObjectProperty<ResourceBundle> {
        return resourceBundleRO.readOnlyProperty
    }

    override fun getResourceBundle(): ResourceBundle {
        return resourceBundleRO.get()
    }

    init {
        // localeRO starts at the JVM default so it is never null. The listener is attached before
        // the first set, but the listener list is still empty then, so the initial set notifies
        // nobody.
        localeRO = ReadOnlyObjectWrapper(this, "locale", Locale.getDefault())
        resourceBundleRO = ReadOnlyObjectWrapper(this, "resourceBundle")
        localeRO.readOnlyProperty.addListener(languageListener)

        if (stringsContainerPackage.isNullOrEmpty()) {
            throw IllegalArgumentException("The package with the strings.properties file must not be empty!")
        }
        if (resourceFilePrefix.isNullOrEmpty()) {
            throw IllegalArgumentException("The resource file prefix (e.g. 'strings' for 'strings.properties') must not be empty!")
        }

        // With the defaults this gives "ch.dorlavo.library.desktop.core.res.strings".
        bundleName = String.format("%s.%s", stringsContainerPackage, resourceFilePrefix)

        // Only the language of defaultLocale is used; its country is replaced by countryCode or
        // dropped. With defaultLocale de_CH and no countryCode, this yields de. A null
        // defaultLocale falls back to the language of the JVM default.
        val locale = (defaultLocale?.language?.toLocale()) ?: Locale.getDefault().language.toLocale()
        localeRO.set(locale)

        // The initial bundle is loaded eagerly, so getResourceBundle has a value from construction
        // on. If no bundle exists for bundleName, getBundle throws MissingResourceException out of
        // the constructor.
        if (localizedResourceBundles[locale] != null) {
            resourceBundleRO.set(localizedResourceBundles[locale])
        } else {
            resourceBundleRO.set(ResourceBundle.getBundle(bundleName, locale))
            localizedResourceBundles[locale] = resourceBundleRO.get()
        }

        parentResource = null
    }

    override fun addLocaleChangeListener(listener: LocaleChangeListener) {
        localeChangeListeners.add(listener)
    }

    override fun removeLocaleChangeListener(listener: LocaleChangeListener) {
        localeChangeListeners.remove(listener)
    }

    // Missing keys resolve to "!key!" unless a parent resource knows them.
    @Synchronized
    override fun getSafeString(key: String): String {
        // Values are trimmed, so leading or trailing spaces in the properties file never reach the
        // caller.
        return try {
            getResourceBundle().getString(key).trim()
        } catch (e: MissingResourceException) {
            (parentResource?.getSafeString(key)?.trim() ?: "!$key!")
        }
    }

    /**
     * Uses the bundle for the locale exactly as passed, without applying countryCode, and caches
     * it on first use. The current locale and the bindings are left untouched. Exceptions from
     * getBundle propagate to the caller.
     */
    override fun getSafeString(locale: Locale, key: String): String {
        var rb = localizedResourceBundles[locale]
        if (rb == null) {
            rb = ResourceBundle.getBundle(bundleName, locale)
            localizedResourceBundles[locale] = rb
        }

        return if (localizedResourceBundles[locale] != null) {
            try {
                rb!!.getString(key).trim()
            } catch (e: MissingResourceException) {
                parentResource?.getSafeString(locale, key)?.trim() ?: "!$key!"
            }
        } else {
            getSafeString(key)
        }
    }

    @Synchronized
    override fun getSafeString(key: String, vararg args: Any): String {
        // On a missing key, the parent gets the same arguments and its result is returned
        // unchanged. A found value is formatted with the current locale, so "%.1f MB" with 2.5
        // gives "2,5 MB" under de.
        val value = try {
            getResourceBundle().getString(key).trim()
        } catch (e: MissingResourceException) {
            return parentResource?.getSafeString(key, *args) ?: "!$key!"
        }

        // Values marked as missing are returned without formatting
        return if (value.startsWith("!") && value.endsWith("!")) {
            value
        } else {
            String.format(getLocale(), value, *args)
        }
    }

    /**
     * Works like the current-locale variant but formats with the locale passed in.
     */
    override fun getSafeString(locale: Locale, key: String, vararg args: Any): String {
        var rb = localizedResourceBundles[locale]
        if (rb == null) {
            rb = ResourceBundle.getBundle(bundleName, locale)
            localizedResourceBundles[locale] = rb
        }

        return if (localizedResourceBundles[locale] != null) {

            val value = try {
                rb!!.getString(key).trim()
            } catch (e: MissingResourceException) {
                return parentResource?.getSafeString(locale, key, *args) ?: "!$key!"
            }

            if (value.startsWith("!") && value.endsWith("!")) {
                value
            } else {
                String.format(locale, value, *args)
            }
        } else {
            getSafeString(key, *args)
        }
    }

    @Synchronized
    override fun getString(key: String): String? {
        return try {
            getResourceBundle().getString(key).trim()
        } catch (e: MissingResourceException) {
            parentResource?.getString(key)
        }
    }

    @Synchronized
    override fun getString(key: String, vararg args: Any): String? {
        val value = try {
            getResourceBundle().getString(key).trim()
        } catch (e: MissingResourceException) {
            return parentResource?.getString(key, *args)
        }

        // Unlike getSafeString, a value wrapped in '!' yields null here instead of the marker.
        return if (value.startsWith("!") && value.endsWith("!")) {
            null
        } else {
            String.format(getLocale(), value, *args)
        }
    }

    @Synchronized
    override fun getBoolean(key: String): Boolean? {
        return try {
            // Kotlin's toBoolean is true only for "true" in any letter case. Any other text,
            // including a typo, gives false rather than null; only a missing key reaches the
            // parent.
            getResourceBundle().getString(key).trim().toBoolean()
        } catch (e: MissingResourceException) {
            parentResource?.getBoolean(key)
        }
    }

    @Synchronized
    override fun getBoolean(key: String, defaultValue: Boolean?): Boolean? {
        return getBoolean(key) ?: defaultValue
    }

    @Synchronized
    override fun getInteger(key: String): Int? {
        // Text that doesn't parse gives null without asking the parent, so the defaultValue
        // overload then returns its default. For example, " 12 " becomes 12, while "abc" becomes
        // the default.
        return try {
            getResourceBundle().getString(key).trim().toInt()
        } catch (e: MissingResourceException) {
            parentResource?.getInteger(key)
        } catch (e: NumberFormatException) {
            null
        }
    }

    @Synchronized
    override fun getInteger(key: String, defaultValue: Int?): Int? {
        return getInteger(key) ?: defaultValue
    }

    @Synchronized
    override fun getLong(key: String): Long? {
        // Follows the same rules as getInteger: the value is trimmed, and unparseable text gives
        // null.
        return try {
            getResourceBundle().getString(key).trim().toLong()
        } catch (e: MissingResourceException) {
            parentResource?.getLong(key)
        } catch (e: NumberFormatException) {
            null
        }
    }

    @Synchronized
    override fun getLong(key: String, defaultValue: Long?): Long? {
        return getLong(key) ?: defaultValue
    }

    @Synchronized
    override fun getDouble(key: String): Double? {
        // Follows the same rules as getInteger. Double parsing also accepts forms such as "1e3",
        // which gives 1000.0.
        return try {
            getResourceBundle().getString(key).trim().toDouble()
        } catch (e: MissingResourceException) {
            parentResource?.getDouble(key)
        } catch (e: NumberFormatException) {
            null
        }
    }

    @Synchronized
    override fun getDouble(key: String, defaultValue: Double?): Double? {
        return getDouble(key) ?: defaultValue
    }

    /**
     * Takes the safe-string path, so a missing key shows as "!key!".
     */
    override fun getBinding(key: String, vararg parameter: Any): Binding<String> {
        return createStringBinding(key, null, *parameter)
    }

    override fun <T> getBinding(key: String, defaultValue: T?, vararg parameter: Any): Binding<T> {
        // Picks the binding type from the runtime type of defaultValue, and a null default uses
        // the safe-string binding. parameter is used only by the string cases. 5 picks an
        // IntegerBinding and 5L a LongBinding; any other type throws IllegalArgumentException. The
        // casts are unchecked, so T must match the binding's value type.
        return when (defaultValue) {
            null -> {
                getBinding(key, *parameter) as Binding<T>
            }
            is String -> {
                createStringBinding(key, defaultValue, *parameter) as Binding<T>
            }
            is Boolean -> {
                createBooleanBinding(key, defaultValue) as Binding<T>
            }
            is Long -> {
                createLongBinding(key, defaultValue) as Binding<T>
            }
            is Int -> {
                createIntegerBinding(key, defaultValue) as Binding<T>
            }
            is Double -> {
                createDoubleBinding(key, defaultValue) as Binding<T>
            }
            else -> {
                throw IllegalArgumentException("Unknown type to create a binding for: ${defaultValue.javaClass.name}")
            }
        }
    }

    // Only bindings without parameters are cached per key
    private fun createStringBinding(key: String, defaultValue: String?, vararg parameter: Any): StringBinding {
        return if (parameter.isEmpty()) {
            val existing = keyStringBindings[key]
            if (existing != null) {
                return existing
            } else {
                // With no default, a missing key yields "!key!". With a default, a null from
                // getString (a missing key or a '!'-wrapped value) is replaced by the default.
                val callable = Callable {
                    if (defaultValue == null) {
                        getSafeString(key).trim()
                    } else {
                        getString(key) ?: defaultValue
                    }
                }
                // Depending on both properties makes the value recompute when setLocale swaps the
                // bundle and again when the locale itself is set.
                val binding = Bindings.createStringBinding(callable, resourceBundleRO, localeRO)
                keyStringBindings[key] = binding

                return binding
            }
        } else {
            // Parameterized bindings are built fresh on every call. With a default, the default
            // text is also used as the format string for the parameters.
            val callable = Callable {
                if (defaultValue == null) {
                    getSafeString(key, *parameter).trim()
                } else {
                    val string = getString(key) ?: defaultValue
                    String.format(getLocale(), string, *parameter)
                }
            }

            Bindings.createStringBinding(callable, resourceBundleRO, localeRO)
        }
    }

    private fun createBooleanBinding(key: String, defaultValue: Boolean): BooleanBinding {
        // Returns the cached binding for key when present, so the defaultValue of the first
        // request stays in effect. The binding re-evaluates getBoolean(key, defaultValue) after
        // every bundle or locale change.
        val existing = keyBooleanBindings[key]
        if (existing != null) {
            return existing
        } else {
            val callable = Callable {
                getBoolean(key, defaultValue)
            }
            val binding = Bindings.createBooleanBinding(callable, resourceBundleRO, localeRO)
            keyBooleanBindings[key] = binding

            return binding
        }
    }

    private fun createIntegerBinding(key: String, defaultValue: Int): IntegerBinding {
        // Uses the same caching and recompute rules as createBooleanBinding, over getInteger.
        val existing = keyIntegerBindings[key]
        if (existing != null) {
            return existing
        } else {
            val callable = Callable {
                getInteger(key, defaultValue)
            }
            val binding = Bindings.createIntegerBinding(callable, resourceBundleRO, localeRO)
            keyIntegerBindings[key] = binding

            return binding
        }
    }

    private fun createLongBinding(key: String, defaultValue: Long): LongBinding {
        // Uses the same caching and recompute rules as createBooleanBinding, over getLong.
        val existing = keyLongBindings[key]
        if (existing != null) {
            return existing
        } else {
            val callable = Callable {
                getLong(key, defaultValue)
            }
            val binding = Bindings.createLongBinding(callable, resourceBundleRO, localeRO)
            keyLongBindings[key] = binding

            return binding
        }
    }

    private fun createDoubleBinding(key: String, defaultValue: Double): DoubleBinding {
        // Uses the same caching and recompute rules as createBooleanBinding, over getDouble.
        val existing = keyDoubleBindings[key]
        if (existing != null) {
            return existing
        } else {
            val callable = Callable {
                getDouble(key, defaultValue)
            }
            val binding = Bindings.createDoubleBinding(callable, resourceBundleRO, localeRO)
            keyDoubleBindings[key] = binding

            return binding
        }
    }

    override fun dispose() {
        // Detaches the locale relay and forgets all listeners and cached bindings. Bindings
        // already handed out are not disposed and keep their dependencies on the two properties.
        // Later getBinding calls create new bindings.
        localeRO.readOnlyProperty.removeListener(languageListener)
        localeChangeListeners.clear()
        keyStringBindings.clear()
        keyBooleanBindings.clear()
        keyIntegerBindings.clear()
        keyLongBindings.clear()
        keyDoubleBindings.clear()
    }

    companion object {
        /**
         * Uses the package that holds BaseResource itself, so subclasses that pass no package read
         * the bundle located there.
         */
        private val DEFAULT_PACKAGE_NAME = BaseResource::class.java.`package`.name
        private const val DEFAULT_PROPERTIES_NAME = "strings"
    }
}
