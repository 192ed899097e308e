/*
 * Loads key/value text from properties files chosen by locale, either from the classpath or from
 * the file system, and serves it as trimmed strings, formatted strings, numbers, booleans and
 * JavaFX bindings. The Properties for each locale are cached in a map after the first load. The
 * active set is held in an observable wrapper next to the observable locale. A lookup tries the
 * current locale, then the default locale, then the root file, then the optional parent resource,
 * and getSafeString finally yields "!key!". Changing the locale swaps the active properties,
 * passes the locale on to the parent, then updates the locale property, which notifies the
 * registered locale change listeners and invalidates bindings.
 */
package ch.dorlavo.library.desktop.core.res

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.getOS
import ch.dorlavo.library.desktop.core.util.isWindows

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import java.util.MissingResourceException
import java.util.Properties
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
import javafx.collections.ObservableList

import org.apache.logging.log4j.Logger

/**
 * Turns this package into a slash path, e.g. "ch.dorlavo.library.desktop.core.res" becomes
 * "ch/dorlavo/library/desktop/core/res", the default folder searched for the properties files.
 */
private val DEFAULT_PACKAGE_NAME = SimpleBaseResource::class.java.`package`.name.replace('.', '/')
private const val DEFAULT_PROPERTIES_NAME = "strings"

/**
 * A simple [Resource] implementation.
 * Loads a strings.properties file from the given [resourcePath], and allows method calls with a delegate pattern.
 * Resources can have a reference to a parent resource for the [getSafeString] method to delegate the [java.util.MissingResourceException].
 *
 * If [useClasspath] is true, the [resourcePath] is resolved absolute on the classpath.
 *
 * Besides the root properties file, the class also loads a locale specific properties file,
 * e.g. strings_de.properties
 *
 * @constructor Creates a new [SimpleBaseResource].
 *
 * @param resourcePath The path to the resource properties (e.g. "ch/mycompany/app/res").
 * @param resourceFilePrefix The file prefix (e.g. "strings" for "strings.properties").
 * @param defaultLocale The locale for fallback value and par for locale specific property file names (e.g. "en" becomes "strings_en.properties").
 * @param useClasspath Loads the properties via [Class.getResource], or from a file at the given path when false.
 */
abstract class SimpleBaseResource(
	@Suppress("MemberVisibilityCanBePrivate")
	private val resourcePath: String = DEFAULT_PACKAGE_NAME,
	@Suppress("MemberVisibilityCanBePrivate")
	private val resourceFilePrefix: String = DEFAULT_PROPERTIES_NAME,
	@Suppress("MemberVisibilityCanBePrivate")
	override val defaultLocale: Locale? = Locale.ENGLISH,
	@Suppress("MemberVisibilityCanBePrivate")
	private val useClasspath: Boolean = true,
	override val countryCode: String? = null,
	override val shouldSetDefaultLocale: Boolean = false,
) : Resource {
	/**
	 * Assigned only through setParentResource, which also moves the parent to this resource's
	 * current locale; lookups that miss here are delegated to it.
	 */
	final override var parentResource: Resource? = null
		private set

	companion object {
		private val logger: Logger by lazy { createLogger() }
	}

	@Suppress("MemberVisibilityCanBePrivate")
	private val bundleName = "$resourcePath.$resourceFilePrefix"

	/**
	 * The active locale. It starts at the JVM default, but init replaces it before any lookup.
	 * Bindings list it as a dependency, and languageListener fans its changes out to the locale
	 * change listeners.
	 */
	private val localeRO: ReadOnlyObjectWrapper<Locale> = ReadOnlyObjectWrapper<Locale>(
		this, "locale", Locale.getDefault()
	)

	/**
	 * Cache of loaded properties per locale. A locale mapped to null (load failed) counts as
	 * absent, so a later lookup for it tries loading again. Locale.ROOT holds the base file that
	 * serves as the last fallback.
	 */
	private val localizedResources: MutableMap<Locale, Properties?> = mutableMapOf()

	/**
	 * Properties of the current locale. This is null when its file could not be loaded, in which
	 * case lookups go straight to the default-locale and root properties.
	 */
	private val resourcesRO: ReadOnlyObjectWrapper<Properties?> = ReadOnlyObjectWrapper<Properties?>(
		this, "resources", null
	)

	/**
	 * Binding caches keyed by property key alone, so a later request for the same key returns the
	 * first binding made, whatever default it asks for; dispose clears them.
	 */
	private val keyStringBindings: MutableMap<String, StringBinding> = mutableMapOf()
	private val keyBooleanBindings: MutableMap<String, BooleanBinding> = mutableMapOf()
	private val keyIntegerBindings: MutableMap<String, IntegerBinding> = mutableMapOf()
	private val keyLongBindings: MutableMap<String, LongBinding> = mutableMapOf()
	private val keyDoubleBindings: MutableMap<String, DoubleBinding> = mutableMapOf()

	private val localeChangeListeners: ObservableList<LocaleChangeListener> = FXCollections.observableArrayList()

	/**
	 * Calls every registered LocaleChangeListener with the old and new locale, in the order they
	 * were added, each time the locale property changes.
	 */
	private val languageListener: ChangeListener<Locale> =
		ChangeListener<Locale> { _, oldValue, newValue ->
			val listeners: Iterator<LocaleChangeListener> = localeChangeListeners.iterator()
			while (listeners.hasNext()) {
				listeners.next().onLocaleChange(oldValue, newValue)
			}
		}

	init {
		localeRO.readOnlyProperty.addListener(languageListener)

		// An empty path or prefix would produce a path such as "//strings.properties"; require
		// throws IllegalArgumentException instead.
		require(!resourcePath.isEmpty()) { "The path with the $DEFAULT_PROPERTIES_NAME.properties file must not be empty!" }
		require(!resourceFilePrefix.isEmpty()) { "The resource file prefix (e.g. 'strings' for 'strings.properties') must not be empty!" }

		// Load the properties of the initial locale
		val initialLocale: Locale? = defaultLocale?.language?.toLocale() ?: Locale.getDefault().language.toLocale()
		// Takes the language of defaultLocale plus countryCode, e.g. Locale.ENGLISH with
		// countryCode "ch" gives en_CH. When defaultLocale is null, the language of the JVM
		// default is used. The !! cannot fail because toLocale never returns null.
		localeRO.set(initialLocale!!)

		// The cache is still empty during construction, so the else branch is the one that runs
		// here.
		if (localizedResources[initialLocale] != null) {
			resourcesRO.set(localizedResources[initialLocale]!!)
		} else {
			resourcesRO.set(loadProperties(resourcePath, resourceFilePrefix, initialLocale))
			localizedResources[initialLocale] = resourcesRO.get()
		}

		// Root properties as the last fallback
		localizedResources[Locale.ROOT] = loadProperties(resourcePath, resourceFilePrefix, Locale.ROOT)
	}

	/**
	 * Builds a locale from a language code plus the configured countryCode, e.g. "DE" with
	 * countryCode "ch" gives Locale("de", "CH"). Without a countryCode the country is empty.
	 */
	private fun String.toLocale(): Locale {
		return Locale(
			this.lowercase(),
			countryCode?.uppercase() ?: ""
		)
	}

	/**
	 * Sets the language for this resource (e.g. "en" for "strings_en.properties").
	 * Triggers the locale change listeners.
	 *
	 * @param language The string for the new locale (e.g. "en").
	 *
	 * @return The result of [setLocale].
	 */
	@Synchronized
	override fun setLanguage(language: String): Boolean {
		return this.setLocale(language.toLocale())
	}

	/**
	 * Replaces the locale's country with countryCode when one is configured and keeps the
	 * language, e.g. Locale("fr") with countryCode "CH" becomes fr_CH, so every locale stored by
	 * setLocale carries that country.
	 */
	private fun Locale.checkCountry(): Locale {
		return if (countryCode != null) {
			if (countryCode != this.country) {
				Locale(this.language, countryCode)
			} else {
				this
			}
		} else {
			this
		}
	}

	override fun setParentResource(parentResource: Resource) {
		this.parentResource = parentResource
		// Syncs the new parent to this resource's locale at once, so both resolve the same
		// language from the start.
		getLocale()?.let {
			this.parentResource?.setLocale(it)
		}
	}

	@Synchronized
	override fun setLocale(locale: Locale): Boolean {
		val current: Locale? = getLocale()
		val other: Locale = locale.checkCountry()
		// Work happens only when the country-adjusted locale differs from the current one; setting
		// the same locale again loads nothing and fires no listeners.
		if (current == null || current!= other) {
			// Reuses cached properties when present. Otherwise it loads and caches the result,
			// including a null from a failed load.
			if (localizedResources[other] != null) {
				resourcesRO.set(localizedResources[other])
			} else {
				val newProperties = loadProperties(resourcePath, resourceFilePrefix, other)
				resourcesRO.set(newProperties)
				localizedResources[other] = resourcesRO.get()
			}

			// The parent switches before this resource's locale property changes, so listeners
			// that fall through to the parent already see its new language.
			parentResource?.setLocale(other)

			// Set after resourcesRO, so when the locale listeners run, lookups already read the
			// new properties.
			localeRO.set(other)

			if(shouldSetDefaultLocale){
				// Changes the JVM-wide default, which affects all locale-sensitive code in the
				// process.
				Locale.setDefault(other)
			}

			return false
		} else {
			return false
		}
	}

	@Synchronized
	override fun localeProperty(): ReadOnlyObjectProperty<Locale> {
		return localeRO.readOnlyProperty
	}

	override fun getLocale(): Locale? {
		return localeRO.get()
	}

	@Synchronized
	override fun resourceBundleProperty(): ReadOnlyObjectProperty<ResourceBundle> {
		return ReadOnlyObjectWrapper<ResourceBundle>(this, "resourceBundle", null)
			.readOnlyProperty
	}

	override fun getResourceBundle(): ResourceBundle? {
		return null
	}

	override fun addLocaleChangeListener(listener: LocaleChangeListener) {
		localeChangeListeners.add(listener)
	}

	override fun removeLocaleChangeListener(listener: LocaleChangeListener) {
		localeChangeListeners.remove(listener)
	}

	@Synchronized
	override fun getSafeString(key: String): String {
		// The miss is thrown and caught locally to route the lookup to the parent. With no parent,
		// a missing key "title" gives "!title!".
		return try {
			val value = getPropertyWithFallback(key)

			if (value != null) {
				return value.trim()
			} else {
				throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
			}
		} catch (_: MissingResourceException) {
			parentResource?.getSafeString(key)?.trim() ?: "!$key!"
		}
	}

	/**
	 * Reads only the requested locale's file, with no default or root fallback, and loads it on
	 * first use. If that file cannot be loaded, it falls back to getSafeString(key) for the
	 * current locale with the full fallback chain.
	 */
	override fun getSafeString(locale: Locale, key: String): String {
		var properties = localizedResources[locale]
		if (properties == null) {
			properties = loadProperties(resourcePath, resourceFilePrefix, locale)
			localizedResources[locale] = properties
		}

		if (localizedResources[locale] != null) {
			return try {
				val value = properties?.getProperty(key)

				if (value != null) {
					return value.trim()
				} else {
					throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
				}
			} catch (_: MissingResourceException) {
				parentResource?.getSafeString(locale, key)?.trim() ?: "!$key!"
			}
		} else {
			return getSafeString(key)
		}
	}

	@Synchronized
	override fun getSafeString(key: String, vararg args: Any): String {
		val value: String = try {
			val result = getPropertyWithFallback(key)

			if (result != null) {
				result.trim()
			} else {
				throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
			}
		} catch (_: MissingResourceException) {
			// The parent's result is returned as is, already formatted by the parent.
			return parentResource?.getSafeString(key, *args) ?: "!$key!"
		}

		// A stored value shaped like "!x!" is returned unformatted. Other values are formatted
		// with the current locale, e.g. "%d files" with 3 gives "3 files". An
		// IllegalFormatException from a mismatched format propagates to the caller.
		return if (value.startsWith("!") && value.endsWith("!")) {
			value
		} else {
			String.format(getLocale(), value, *args)
		}
	}

	/**
	 * Works like the locale overload without arguments, but formats with the requested locale
	 * instead of the current one.
	 */
	override fun getSafeString(locale: Locale, key: String, vararg args: Any): String {
		var properties = localizedResources[locale]
		if (properties == null) {
			properties = loadProperties(resourcePath, resourceFilePrefix, locale)
			localizedResources[locale] = properties
		}

		if (localizedResources[locale] != null) {
			val value: String = try {
				val result = properties?.getProperty(key)

				if (result != null) {
					result.trim()
				} else {
					throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
				}
			} catch (_: MissingResourceException) {
				return parentResource?.getSafeString(locale, key, *args) ?: "!$key!"
			}

			return if (value.startsWith("!") && value.endsWith("!")) {
				value
			} else {
				String.format(locale, value, *args)
			}
		} else {
			return getSafeString(key, *args)
		}
	}

	@Synchronized
	override fun getString(key: String): String? {
		return try {
			val value = getPropertyWithFallback(key)

			if (value != null) {
				return value.trim()
			} else {
				throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
			}
		} catch (_: MissingResourceException) {
			// Unlike getSafeString, a key missing everywhere with no parent yields null.
			parentResource?.getString(key)
		}
	}

	@Synchronized
	override fun getString(key: String, vararg args: Any): String? {
		val value: String = try {
			val result = getPropertyWithFallback(key)

			if (result != null) {
				result.trim()
			} else {
				throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
			}
		} catch (_: MissingResourceException) {
			return parentResource?.getString(key, *args)
		}

		// A stored value in the "!key!" form becomes null here, as if the key were missing.
		return if (value.startsWith("!") && value.endsWith("!")) {
			null
		} else {
			String.format(getLocale(), value, *args)
		}
	}

	@Synchronized
	override fun getBoolean(key: String): Boolean? {
		return try {
			val value = getPropertyWithFallback(key)

			if (value != null) {
				// Kotlin's toBoolean is true only for "true" in any case; any other text, e.g.
				// "yes", gives false, never null, so the parent is not consulted.
				return value.trim().toBoolean()
			} else {
				throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
			}
		} catch (_: MissingResourceException) {
			parentResource?.getBoolean(key)
		}
	}

	@Synchronized
	override fun getBoolean(key: String, defaultValue: Boolean?): Boolean? {
		val value = getBoolean(key)
		// The default applies only when the lookup gives null, i.e. when the key is missing here
		// and in the parent.
		return value ?: defaultValue
	}

	@Synchronized
	override fun getInteger(key: String): Int? {
		return try {
			val value = getPropertyWithFallback(key)

			if (value != null) {
				return value.trim().toInt()
			} else {
				throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
			}
		} catch (_: MissingResourceException) {
			parentResource?.getInteger(key)
		} catch (_: NumberFormatException) {
			null
		}
	}

	@Synchronized
	override fun getInteger(key: String, defaultValue: Int?): Int? {
		val value = getInteger(key)
		return value ?: defaultValue
	}

	@Synchronized
	override fun getLong(key: String): Long? {
		return try {
			val value = getPropertyWithFallback(key)

			if (value != null) {
				return value.trim().toLong()
			} else {
				throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
			}
		} catch (_: MissingResourceException) {
			parentResource?.getLong(key)
		} catch (_: NumberFormatException) {
			null
		}
	}

	@Synchronized
	override fun getLong(key: String, defaultValue: Long?): Long? {
		val value = getLong(key)
		return value ?: defaultValue
	}

	@Synchronized
	override fun getDouble(key: String): Double? {
		return try {
			val value = getPropertyWithFallback(key)

			if (value != null) {
				return value.trim().toDouble()
			} else {
				throw MissingResourceException("key '$key' not found", this::class.simpleName, key)
			}
		} catch (_: MissingResourceException) {
			parentResource?.getDouble(key)
		} catch (_: NumberFormatException) {
			null
		}
	}

	@Synchronized
	override fun getDouble(key: String, defaultValue: Double?): Double? {
		val value = getDouble(key)
		return value ?: defaultValue
	}

	/**
	 * Without a default the binding shows getSafeString text, so a missing key displays as
	 * "!key!".
	 */
	override fun getBinding(key: String, vararg parameter: Any): Binding<String> {
		return createStringBinding(key, null, *parameter)
	}

	@Suppress("UNCHECKED_CAST")
	override fun <T> getBinding(key: String, defaultValue: T?, vararg parameter: Any): Binding<T> {
		// The runtime type of the default picks the binding kind, e.g. 5 gives an IntegerBinding
		// and 5L a LongBinding. A null default gives a plain string binding, and any other type
		// throws IllegalArgumentException. Parameters are used only by the string bindings.
		return when (defaultValue) {
			null -> getBinding(key, *parameter)
			is String -> createStringBinding(key, defaultValue, *parameter)
			is Boolean -> createBooleanBinding(key, defaultValue)
			is Long -> createLongBinding(key, defaultValue)
			is Int -> createIntegerBinding(key, defaultValue)
			is Double -> createDoubleBinding(key, defaultValue)
			else -> throw IllegalArgumentException("Unknown type to create a binding for: ${defaultValue.javaClass.name}")
		} as Binding<T>
	}

	/**
	 * Returns the value of the key of this invocation.
	 * When no value was found for the given key, we fall back to the default locale (if different to the current locale),
	 * and finally to the root properties.
	 */
	private fun getPropertyWithFallback(key: String): String? {
		// Step one reads the current properties; when those are null the value is null as well.
		val value: String? = try {
			resourcesRO.get()?.getProperty(key)
		} catch (_: MissingResourceException) {
			null
		}

		if (value != null) {
			return value
		} else {
			val locale = getLocale()
			val defaultLocale = this.defaultLocale

			// The default locale is consulted only when it differs from the current one, e.g.
			// current de_CH and default en read strings_de, then strings_en, then
			// strings.properties. Current en_CH counts as different from en, so strings_en is read
			// again under the key en.
			if (locale != null && defaultLocale != null && locale != defaultLocale) {
				var properties = localizedResources[defaultLocale]

				if (properties == null) {
					properties = loadProperties(resourcePath, resourceFilePrefix, defaultLocale)
					localizedResources[defaultLocale] = properties
				}

				val fallbackValue: String? = try {
					localizedResources[defaultLocale]?.getProperty(key)
				} catch (_: MissingResourceException) {
					null
				}

				if (fallbackValue != null) {
					return fallbackValue
				}
			}

			return try {
				// Last step: the root properties loaded in init.
				localizedResources[Locale.ROOT]?.getProperty(key)
			} catch (_: MissingResourceException) {
				null
			}
		}
	}

	private fun createStringBinding(key: String, defaultValue: String?, vararg parameter: Any): StringBinding {
		// Only parameterless string bindings are cached. With parameters, a new binding is built
		// on every call because the callable captures them.
		if (parameter.isEmpty()) {
			keyStringBindings[key].let {
				if (it != null) return it
			}

			val callable = Callable {
				if (defaultValue == null) {
					return@Callable getSafeString(key).trim()
				}

				return@Callable getString(key) ?: defaultValue
			}

			// Recomputed whenever either the active properties or the locale change.
			val binding = Bindings.createStringBinding(callable, resourcesRO, localeRO)
			keyStringBindings[key] = binding

			return binding
		} else {
			val callable = Callable {
				if (defaultValue == null) {
					return@Callable getSafeString(key, *parameter).trim()
				}

				// With a default, the default becomes the format when the key is missing, e.g.
				// default "%s items" with parameter 2 gives "2 items".
				val locale = getLocale()
				val value = getString(key) ?: defaultValue

				return@Callable String.format(locale, value, *parameter)
			}

			return Bindings.createStringBinding(callable, resourcesRO, localeRO)
		}
	}

	private fun createBooleanBinding(key: String, defaultValue: Boolean): BooleanBinding {
		keyBooleanBindings[key].let {
			if (it != null) return it
		}

		// Evaluated on each recomputation through getBoolean with the default, so a missing key
		// yields defaultValue.
		val callable = Callable {
			getBoolean(key, defaultValue)
		}
		val binding = Bindings.createBooleanBinding(callable, resourcesRO, localeRO)

		keyBooleanBindings[key] = binding

		return binding
	}

	private fun createIntegerBinding(key: String, defaultValue: Int): IntegerBinding {
		keyIntegerBindings[key].let {
			if (it != null) return it
		}

		val callable = Callable {
			getInteger(key, defaultValue)
		}
		val binding = Bindings.createIntegerBinding(callable, resourcesRO, localeRO)

		keyIntegerBindings[key] = binding

		return binding
	}

	private fun createLongBinding(key: String, defaultValue: Long): LongBinding {
		keyLongBindings[key].let {
			if (it != null) return it
		}

		val callable = Callable {
			getLong(key, defaultValue)
		}
		val binding = Bindings.createLongBinding(callable, resourcesRO, localeRO)

		keyLongBindings[key] = binding

		return binding
	}

	private fun createDoubleBinding(key: String, defaultValue: Double): DoubleBinding {
		keyDoubleBindings[key].let {
			if (it != null) return it
		}

		val callable = Callable {
			getDouble(key, defaultValue)
		}
		val binding = Bindings.createDoubleBinding(callable, resourcesRO, localeRO)

		keyDoubleBindings[key] = binding

		return binding
	}

	/**
	 * Detaches the fan-out listener and forgets the caches; bindings already handed out stay tied
	 * to the properties and locale wrappers.
	 */
	override fun dispose() {
		localeRO.readOnlyProperty.removeListener(languageListener)
		localeChangeListeners.clear()

		keyStringBindings.clear()
		keyBooleanBindings.clear()
		keyIntegerBindings.clear()
		keyLongBindings.clear()
		keyDoubleBindings.clear()
	}

	private fun loadProperties(path: String, file: String, locale: Locale?): Properties? {
		return when (useClasspath) {
			true -> loadPropertiesFromClasspath(path, file, locale)
			false -> loadPropertiesFromFile(path, file, locale)
		}
	}

	/**
	 * Resolves an absolute path against the class loader of the runtime subclass. A missing entry
	 * is logged and returns null, which callers cache as "no properties".
	 */
	private fun loadPropertiesFromClasspath(path: String, file: String, locale: Locale?): Properties? {
		val resource = createPath(true, path, file, locale)

		if (this.javaClass.getResource(resource) == null) {
			logger.error("Couldn't find property resource file at $resource")
			return null
		}

		return this.javaClass.getResourceAsStream(resource)?.toProperties(resource)
	}

	private fun loadPropertiesFromFile(path: String, file: String, locale: Locale?): Properties? {
		val resource = Paths.get(createPath(false, path, file, locale))

		// isRegularFile is false for missing paths and directories. A relative path resolves
		// against the working directory.
		if (!Files.isRegularFile(resource)) {
			logger.error("Couldn't find property resource file at $resource")
			return null
		}

		return Files.newInputStream(resource).toProperties(resource.toString())
	}

	private fun createPath(
		useCp: Boolean,
		path: String,
		file: String,
		locale: Locale?
	): String {
		// Classpath paths always get a leading slash, and so do file paths off Windows, e.g. path
		// "ch/app/res/", prefix "strings" and German give "/ch/app/res/strings_de.properties". On
		// Windows a file path gets no slash and stays relative.
		val format = (if (!useCp && getOS().isWindows()) "" else "/") + "%s/%s%s.properties"
		// Only the language goes into the file name, so de_CH and de share strings_de.
		// Locale.ROOT's empty language selects the base file.
		val localeLang = if (locale != null && locale.language.isNotEmpty()) "_" + locale.language else ""

		return String.format(
			format,
			path.trimStart('/').trimEnd('/'),
			file,
			localeLang
		)
	}

	/**
	 * Reads through a UTF-8 reader, so the files are decoded as UTF-8 rather than with the
	 * ISO-8859-1 default of the stream overload. use closes the stream, and any error is logged
	 * and yields null.
	 */
	private fun InputStream.toProperties(path: String): Properties? {
		return try {
			this.use {
				Properties().apply {
					load(InputStreamReader(it, StandardCharsets.UTF_8))
				}
			}
		} catch (throwable: Throwable) {
			logger.error("Couldn't load properties from resource $path", throwable)
			null
		}
	}
}
