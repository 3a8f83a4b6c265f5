/*
 * Holds the resource file names, the messages that are thrown as exception text, and the lowercase
 * codes. WelteNex compares these codes with the process property and uses them as connection map
 * keys and as table selectors.
 */
package constants

object Constants {
    const val QUERY_FILE = "query.xml"
    const val CONFIG_FILE = "config.properties"

    enum class ERROR(val msg: String) {
        NOT_FOUND_QUERY("Query does not exist"),
        FAILED_GET_CONNECTION("Failed to get connection"),
        NOT_FOUND_CONNECTION("Connection not found"),
        NOT_SUPPORTED_DATABASE("The database is not supported"),
        FAILED_EXECUTE_UPDATE("Failed to execute update"),
        FAILED_EXECUTE_QUERY("Failed to execute query"),
        NOT_SUPPORTED_PROCESS("It does not support that process"),
        ;
    }

    enum class TargetConnection(val code: String) {
        CLIENT("client"),
        ITSM("itsm")
    }

    enum class DataBase(val type: String) {
        ORACLE("oracle"),
        POSTGRESQL("postgresql")
    }

    enum class TargetTable(val table: String) {
        ITSM_IF_USER("itsm_if_user"),
        ITSM_USER("itsm_user")
    }

    /**
     * execute lowercases the process property before comparing it with these codes, so the codes
     * must stay lowercase.
     */
    enum class Process(val type: String) {
        DIRECT("direct"),
        INDIRECT("indirect")
    }
}
