/*
 * Copies user records from a source database into ITSM tables, with all ITSM writes in one
 * transaction. execute reads the process mode, opens the connections and writes one history row
 * per source user. It then diffs source rows against target rows by userkey with separateData, and
 * applies the resulting inserts, updates and deletes through reflectData and insertUserRole. In
 * direct mode the client database first feeds itsm_if_user, and that table then feeds itsm_user.
 * In indirect mode the first step is skipped and itsm_if_user is read as it stands. Every query is
 * fetched by name from QueryBuilder and run through SqlExecutor.
 */
package welteNex

import constants.Constants
import org.slf4j.LoggerFactory
import provider.QueryBuilder
import provider.SqlExecutor
import provider.UtilProvider
import java.sql.Connection
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Properties

class WelteNex(private val props: Properties) {
    private val logger = LoggerFactory.getLogger(WelteNex::class.java)

    private val sqlExecutor = SqlExecutor()
    private val queryBuilder = QueryBuilder()

    /**
     * Opened only in direct mode. Every use of it sits behind a check of the process mode, because
     * reading an unset lateinit property throws.
     */
    private lateinit var clientConnection: Connection
    private lateinit var itsmConnection: Connection

    fun execute() {
        val dbConfig = getDBConfig()
        // A missing property becomes the string "null", which matches no mode. The run then opens
        // the ITSM connection and fails with NOT_SUPPORTED_PROCESS.
        val process = props["process"].toString().lowercase()

        if (process == Constants.Process.DIRECT.type) {
            val target = Constants.TargetConnection.CLIENT.code
            // getDBConfig always fills both the client and itsm entries, so this !! and the one
            // below hold.
            this.clientConnection = getConnection(target, dbConfig[target]!!)
        }

        val target = Constants.TargetConnection.ITSM.code
        this.itsmConnection = try {
            getConnection(target, dbConfig[target]!!)
        } catch (e: Exception) {
            // The client connection opened above is closed before the error is passed on.
            if (process == Constants.Process.DIRECT.type) {
                closeConnection(Constants.TargetConnection.CLIENT.code, clientConnection)
            }
            throw e
        }

        try {
            // The run's ITSM writes are one transaction: committed at the end, rolled back on an error.
            itsmConnection.autoCommit = false
            if (process == Constants.Process.DIRECT.type) {
                insertHistory(
                    clientUserList = getClientUserList()
                )

                // Both lists are read fresh here. The diff is applied to itsm_if_user, with client
                // rows as the source.
                val itsmIFSeparateData = separateData(
                    clientUserList = getClientUserList(),
                    userList = getIFUserList()
                )

                reflectData(
                    separateData = itsmIFSeparateData,
                    target = Constants.TargetTable.ITSM_IF_USER.table
                )
            }
            else if (process == Constants.Process.INDIRECT.type) {
                // In indirect mode the history rows come from itsm_if_user instead of a client
                // query.
                insertHistory(
                    clientUserList = getIFUserList()
                )
            }
            else {
                throw Exception(Constants.ERROR.NOT_SUPPORTED_PROCESS.msg)
            }

            // Runs before the IF list is read again below. That read shares this connection's
            // uncommitted transaction, so it sees the post query's changes and any direct-mode
            // writes made above.
            executePostQuery()

            // Now itsm_if_user is the source and itsm_user the target. This single diff result
            // drives both reflectData and insertUserRole.
            val userSeparateData = separateData(
                clientUserList = getIFUserList(),
                userList = getUserList()
            )

            reflectData(
                separateData = userSeparateData,
                target = Constants.TargetTable.ITSM_USER.table
            )

            insertUserRole(
                separateData = userSeparateData
            )
            itsmConnection.commit()
        } catch (e: Exception) {
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
            // Undoes every ITSM write of the run, history rows included. The client database is
            // only read, so nothing there needs undoing.
            itsmConnection.rollback()
            throw e
        } finally {
            if (process == Constants.Process.DIRECT.type) {
                closeConnection(Constants.TargetConnection.CLIENT.code, clientConnection)
            }

            closeConnection(Constants.TargetConnection.ITSM.code, itsmConnection)
        }
    }

    /**
     * Runs one statement per row, in the insert, update, delete order that separateData fixed. A
     * target of itsm_user picks the user queries; any other value picks the IF-table queries.
     */
    private fun reflectData(separateData: LinkedHashMap<String, MutableList<MutableMap<String, Any>>>, target: String) {
        logger.info("Reflecting ITSM data start")

        for (data in separateData) {
            logger.info("Reflecting ITSM data start - ${data.key} process start")

            var counter: Long = 0
            for (userMap in data.value) {
                val parameters = mutableListOf<Any>()
                var sql = ""

                when (data.key) {
                    "insert" -> {
                        sql = when {
                            target == Constants.TargetTable.ITSM_USER.table -> {
                                queryBuilder.getQuery("insertUser", null)
                            }
                            else -> {
                                queryBuilder.getQuery("insertIFUser", null)
                            }
                        }

                        // Every column value is bound in the row map's iteration order, so that
                        // order must match the placeholders of the insert query.
                        for (userInfo in userMap) {
                            parameters.add(userInfo.value)
                        }
                    }
                    "update" -> {
                        var userKey = ""
                        sql = when {
                            target == Constants.TargetTable.ITSM_USER.table -> {
                                queryBuilder.getQuery("updateUser", null)
                            }
                            else -> {
                                queryBuilder.getQuery("updateIFUser", null)
                            }
                        }

                        // userkey is held back and appended last, so the update query binds it
                        // after all other columns. For example, a row {userkey=u1, name=x} gives
                        // the parameters [x, u1].
                        for (userInfo in userMap) {
                            if (userInfo.key == "userkey") {
                                userKey = userInfo.value.toString()
                                continue
                            }
                            parameters.add(userInfo.value)
                        }
                        parameters.add(userKey)
                    }
                    "delete" -> {
                        sql = when {
                            target == Constants.TargetTable.ITSM_USER.table -> {
                                queryBuilder.getQuery("deleteUser", null)
                            }
                            else -> {
                                queryBuilder.getQuery("deleteIFUser", null)
                            }
                        }

                        // Only userkey is bound, so the delete query takes exactly one parameter.
                        for (userInfo in userMap) {
                            if (userInfo.key == "userkey") {
                                parameters.add(userInfo.value)
                            }
                        }
                    }
                }

                // A row that yields no parameters is neither run nor counted. A delete row with no
                // userkey column is one such case.
                if (parameters.isNotEmpty()) {
                    sqlExecutor.executeUpdate(itsmConnection, parameters, sql)
                    counter++
                }
            }

            logger.info("Number of data ${data.key} : $counter")
        }
    }

    /**
     * Compares source rows (clientUserList) with target rows (userList) by their userkey value.
     * Example: source keys A and B, target keys B and C, with B differing in one column. The
     * result is insert [A], update [source B], delete [target C]; an unchanged B would land in no
     * list.
     */
    private fun separateData(clientUserList: MutableList<MutableMap<String, Any>>, userList: MutableList<MutableMap<String, Any>>): LinkedHashMap<String, MutableList<MutableMap<String, Any>>> {
        val separateData = LinkedHashMap<String, MutableList<MutableMap<String, Any>>>()
        val insertUserList = mutableListOf<MutableMap<String, Any>>()
        val updateUserList = mutableListOf<MutableMap<String, Any>>()
        val deleteUserList = mutableListOf<MutableMap<String, Any>>()

        val clientUserKeyList = mutableListOf<Any?>()
        val itsmUserKeyList = mutableListOf<Any?>()

        // The keys are kept in plain lists, so each membership test below is a linear scan.
        for (user in clientUserList) {
            clientUserKeyList.add(user["userkey"])
        }

        for (user in userList) {
            itsmUserKeyList.add(user["userkey"])
        }

        for (clientUserMap in clientUserList) {
            val clientUserKey = clientUserMap["userkey"]
            if (clientUserKey in itsmUserKeyList) {
                // Every target row with a matching key is compared. Duplicate target keys can
                // therefore add the same source row to the update list more than once.
                for (itsmUserMap in userList) {
                    val itsmUserKey = itsmUserMap["userkey"]
                    if (clientUserKey == itsmUserKey) {
                        // The row is added once, at the first column that differs.
                        for (itsmUserInfo in itsmUserMap) {
                            // Only the target row's columns are compared. A column absent from the
                            // source row reads as null and counts as a difference, while extra
                            // source columns are ignored.
                            if (clientUserMap[itsmUserInfo.key] != itsmUserInfo.value) {
                                updateUserList.add(clientUserMap)
                                break
                            }
                        }
                    }
                }
            } else {
                insertUserList.add(clientUserMap)
            }
        }

        // Delete entries are target rows, so deletes carry the target's columns, while inserts and
        // updates carry the source's.
        for (itsmUserMap in userList) {
            val itsmUserKey = itsmUserMap["userkey"]
            if (itsmUserKey !in clientUserKeyList) {
                deleteUserList.add(itsmUserMap)
            }
        }

        separateData["insert"] = insertUserList
        separateData["update"] = updateUserList
        separateData["delete"] = deleteUserList

        return separateData
    }

    private fun getClientUserList(): MutableList<MutableMap<String, Any>> {
        logger.info("Get client user list start")

        // Reads through clientConnection, so it must only run on the direct path, where that
        // connection is opened.
        return sqlExecutor.executeQuery(clientConnection, queryBuilder.getQuery("getClientUserList", null))
    }

    private fun getIFUserList(): MutableList<MutableMap<String, Any>> {
        logger.info("Get ITSM IF user list start")

        return sqlExecutor.executeQuery(itsmConnection, queryBuilder.getQuery("getIFUserList", null))
    }

    private fun getUserList(): MutableList<MutableMap<String, Any>> {
        logger.info("Get ITSM user list start")

        return sqlExecutor.executeQuery(itsmConnection, queryBuilder.getQuery("getUserList", null))
    }

    private fun insertHistory(clientUserList: MutableList<MutableMap<String, Any>>) {
        logger.info("Insert history start")

        val sql = queryBuilder.getQuery("insertHistory", null)
        for (userMap in clientUserList) {
            val parameters = mutableListOf<Any>()
            for (userInfo in userMap) {
                parameters.add(userInfo.value)
            }
            // The UTC timestamp goes last, after every column value, so the insertHistory query
            // must end with that placeholder.
            parameters.add(LocalDateTime.now(ZoneOffset.UTC))
            if (parameters.isNotEmpty()) {
                sqlExecutor.executeUpdate(itsmConnection, parameters, sql)
            }
        }
    }

    /**
     * Adds a role for each inserted user and removes it for each deleted one, binding only the
     * userkey as a string. Update rows leave userKey blank and are skipped, so the sql value left
     * over from an earlier row never runs for them.
     */
    private fun insertUserRole(separateData: LinkedHashMap<String, MutableList<MutableMap<String, Any>>>) {
        logger.info("Insert user role start")

        var sql = ""

        for (data in separateData) {
            for (userMap in data.value) {
                var userKey = ""

                when (data.key) {
                    "insert", "delete" -> {
                        sql = when {
                            data.key == "insert" -> {
                                queryBuilder.getQuery("insertUserRole", null)
                            }
                            else -> {
                                queryBuilder.getQuery("deleteUserRole", null)
                            }
                        }

                        for (userInfo in userMap) {
                            if (userInfo.key == "userkey") {
                                userKey = userInfo.value.toString()
                            }
                        }
                    }
                }

                if (userKey.isNotBlank()) {
                    sqlExecutor.executeUpdate(itsmConnection, mutableListOf(userKey), sql)
                }
            }
        }
    }

    private fun executePostQuery() {
        logger.info("Execute post query start")

        // A null or blank post query is skipped; otherwise it runs with no bound parameters.
        val postQuery = queryBuilder.getPostQuery("postQuery")
        if (!postQuery.isNullOrBlank()) {
            sqlExecutor.executeUpdate(itsmConnection, emptyList(), postQuery)
        }
    }

    private fun getConnection(target: String, dbConfig: LinkedHashMap<String, Any?>): Connection {
        logger.info("$target DB connection start")

        // A fresh SqlExecutor is used for each call, and a null connection is turned into a
        // NOT_FOUND_CONNECTION exception.
        return SqlExecutor().getConnection(dbConfig) ?: throw Exception(Constants.ERROR.NOT_FOUND_CONNECTION.msg)
    }

    private fun closeConnection(target: String, conn: Connection) {
        logger.info("$target DB connection close")

        SqlExecutor().closeConnection(conn)
    }

    /**
     * Builds one settings map per target, keyed itsm and client. Each map holds dbType, host,
     * port, database, username and password from the matching prefixed properties, and a missing
     * property is stored as null.
     */
    private fun getDBConfig(): LinkedHashMap<String, LinkedHashMap<String, Any?>> {
        val dbConfig = LinkedHashMap<String, LinkedHashMap<String, Any?>>()
        var config = LinkedHashMap<String, Any?>()

        // ITSM
        config["dbType"] = props["itsm.dbType"]
        config["host"] = props["itsm.host"]
        config["port"] = props["itsm.port"]
        config["database"] = props["itsm.database"]
        config["username"] = props["itsm.username"]
        config["password"] = props["itsm.password"]
        dbConfig[Constants.TargetConnection.ITSM.code] = config

        // Client
        config = LinkedHashMap()
        // The ITSM map is stored by reference, so the fresh map created above keeps these client
        // values from overwriting the ITSM settings.
        config["dbType"] = props["client.dbType"]
        config["host"] = props["client.host"]
        config["port"] = props["client.port"]
        config["database"] = props["client.database"]
        config["username"] = props["client.username"]
        config["password"] = props["client.password"]
        dbConfig[Constants.TargetConnection.CLIENT.code] = config

        return dbConfig
    }
}
