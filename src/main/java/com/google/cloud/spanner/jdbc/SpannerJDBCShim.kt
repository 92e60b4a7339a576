package com.google.cloud.spanner.jdbc

import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.spanner.SpannerException
import com.google.cloud.spanner.connection.ConnectionOptions
import com.google.cloud.spanner.connection.SpannerConnectionShim
import com.google.common.collect.Lists
import com.google.rpc.Code
import java.io.ByteArrayInputStream
import java.io.IOException
import java.sql.Connection
import java.sql.SQLException
import java.sql.SQLWarning
import java.util.Properties
import java.util.regex.Pattern

/** Contains shims between the connection string and the JDBC driver */
object SpannerJDBCShim {

  private val SCOPES: ArrayList<String> =
    Lists.newArrayList(
      "https://www.googleapis.com/auth/cloud-platform",
      "https://www.googleapis.com/auth/spanner.admin"
    )

  /**
   * Accepts jdbc:spanner: or jdbc:cloudspanner:, an optional host, and a project; instance and
   * database are optional, and anything after ?, ; or | is not validated.
   */
  private const val JDBC_URL_FORMAT =
    "jdbc:(?:(?:spanner|cloudspanner):)" + // Prefix
      "(?<HOSTGROUP>//[\\w.-]+(?:\\.[\\w\\.-]+)*[\\w\\-\\._~:/?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=.]+)?" + // Hostname, or endpoint URL
      "/projects/(?<PROJECTGROUP>" + // Project part
      "(([a-z]|[-.:]|[0-9])+|(DEFAULT_PROJECT_ID))" +
      ")" +
      "(/instances/(?<INSTANCEGROUP>([a-z]|[-]|[0-9])+)" + // Instance part
      "(/databases/(?<DATABASEGROUP>([a-z]|[-]|[_]|[0-9])+))?)?" + // Database part
      "(?:[?|;].*)?" // Optional query part

  private const val CREDENTIALS_PATH = ";credentials="

  private val URL_PATTERN = Pattern.compile(JDBC_URL_FORMAT)

  const val AUTH_PROP_KEY = "jsonAuthContents"
  const val LOOKER_TAG = "lookerTag"

  /**
   * Appends all remaining properties in the info to the baseUrl.
   *
   * @param baseUrl URL to append properties onto
   * @param info properties for the connection
   */
  private fun appendPropertiesToUrl(baseUrl: String, info: Properties): String {
    // These properties are used in different fields
    val extraProps = listOf("user", "password", "path", AUTH_PROP_KEY, LOOKER_TAG)
    val res = StringBuilder(baseUrl)

    info.entries.forEach { (key, value) ->
      // Empty values are skipped
      if ((value != null) && (value != "") && !extraProps.contains(key)) {
        res.append(";").append(key).append("=").append(value)
      }
    }
    return res.toString()
  }

  private fun getConnectionOptions(connectionUri: String, loginProps: Properties): ConnectionOptions {
    var options: ConnectionOptions.Builder = ConnectionOptions.newBuilder().setUri(connectionUri)

    // A credentials setting already in the URI, including one appended from the properties, takes
    // precedence over the JSON property.
    if (loginProps.containsKey(AUTH_PROP_KEY) && !connectionUri.contains(CREDENTIALS_PATH)) {
      val authContents =
        loginProps[AUTH_PROP_KEY] as String

      try {
        val googleCredentials =
          GoogleCredentials.fromStream(ByteArrayInputStream(authContents.toByteArray()))
            .createScoped(SCOPES)

        options = SpannerConnectionShim.callSetCredentials(options, googleCredentials)
      } catch (e: IOException) {
        throw JdbcSqlExceptionFactory.of("invalid $AUTH_PROP_KEY: ${e.message}", Code.INVALID_ARGUMENT, e)
      }
    }
    return options.build()
  }

  /**
   * Connects to the database given a URL pointing to the database, and set of properties
   * Matches against [URL_PATTERN] to ensure that the url points to a valid spanner instance.
   *
   * @param url url of the spanner database
   * @param loginProps properties for the connection
   */
  @JvmStatic
  @Throws(SQLException::class)
  fun createConnection(url: String?, loginProps: Properties): Connection? {
    return if (url != null) {
      try {
        // Try creating a connection to the DB, and return the result
        // Ensure that the URL is valid by pattern matching
        val matcher = URL_PATTERN.matcher(url)
        if (matcher.matches()) {
          // Drops the five-character "jdbc:" prefix the pattern guarantees, e.g.
          // "jdbc:cloudspanner:/projects/p" becomes "cloudspanner:/projects/p".
          val connectionUri = appendPropertiesToUrl(url.substring(5), loginProps)
          val options = getConnectionOptions(connectionUri, loginProps)

          val conn = JdbcConnection(url, options)
          // Warnings from building the options are kept on the connection as an SQLWarning.
          if (options.warnings != null) {
            conn.pushWarning(SQLWarning(options.warnings))
          }
          // Add statement tag if it exists
          if (loginProps.containsKey(LOOKER_TAG))
            conn.statementTag = loginProps.getProperty(LOOKER_TAG)

          conn
        } else {
          // Throw an exception if the match fails
          throw JdbcSqlExceptionFactory.of(
            "invalid url: \"$url\" must begin with \"jdbc:cloudspanner\"",
            Code.INVALID_ARGUMENT
          )
        }
      } catch (sqlEx: SQLException) {
        // Clauses run from most to least specific: an SQLException thrown above passes through as
        // it is, and the final Exception catch turns anything else into an UNKNOWN SQLException.
        throw sqlEx
      } catch (spanEx: SpannerException) {
        throw JdbcSqlExceptionFactory.of(spanEx)
      } catch (iae: IllegalArgumentException) {
        throw JdbcSqlExceptionFactory.of(iae.message, Code.INVALID_ARGUMENT, iae)
      } catch (ex: Exception) {
        throw JdbcSqlExceptionFactory.of(ex.message, Code.UNKNOWN, ex)
      }
    } else {
      // A null url returns null instead of throwing.
      null
    }
  }
}
