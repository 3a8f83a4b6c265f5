/*
 * Loads the classpath resource Constants.CONFIG_FILE into a new Properties object on every call.
 */
package provider

import constants.Constants
import java.util.Properties

class Config {
    fun getConfig(): Properties {
        val props = Properties()
        Config::class.java.classLoader.getResourceAsStream(Constants.CONFIG_FILE).use { props.load(it) }
        return props
    }
}
