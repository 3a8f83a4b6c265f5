package provider

import constants.Constants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads the queries of Constants.QUERY_FILE, each a <query id="..."> element holding its SQL.
 */
class QueryBuilder {
    /**
     * Parsed once per instance. If two queries share an id, the later one wins.
     */
    private val queries: Map<String, String> = QueryBuilder::class.java.classLoader
        .getResourceAsStream(Constants.QUERY_FILE).use { input ->
            val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getElementsByTagName("query")
            (0 until nodes.length).map { nodes.item(it) as Element }.associate { it.getAttribute("id") to it.textContent.trim() }
        }

    /** Each #{name} in the query is replaced by the value of that name; null leaves the text as written. */
    fun getQuery(id: String, values: Map<String, Any?>?): String {
        val sql = queries[id] ?: throw Exception(Constants.ERROR.NOT_FOUND_QUERY.msg)
        // Names are replaced in map order, for example "WHERE id = #{id}" with id 7 becomes "WHERE
        // id = 7". A null value is written as "null".
        return values?.entries?.fold(sql) { text, (name, value) -> text.replace("#{$name}", value.toString()) } ?: sql
    }

    /**
     * Unlike getQuery, a missing id gives null here, and no names are replaced.
     */
    fun getPostQuery(id: String): String? = queries[id]
}
