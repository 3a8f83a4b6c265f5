import welteNex.WelteNex
import org.slf4j.LoggerFactory
import provider.Config
import java.util.Properties

class WelteNexApplication {
    private val logger = LoggerFactory.getLogger(WelteNexApplication::class.java)

    private lateinit var props: Properties
    private val config = Config()

    fun run() {
        logger.info("WelteNexApplication Module Start")

        // Properties are loaded before WelteNex is built, because every connection setting and
        // the process mode come from them.
        this.props = config.getConfig()

        WelteNex(
            props = props
        ).execute()

        logger.info("WelteNexApplication Module End")
    }
}

fun main() {
    WelteNexApplication().run()
}
