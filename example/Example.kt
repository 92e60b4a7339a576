// Example: connects through SpannerJDBCShim.createConnection, runs the stand-in's query and prints
// the rows and the connection's warnings. Arguments: a JDBC URL, and optionally a service-account
// JSON file.
package example

import com.google.cloud.spanner.jdbc.SpannerJDBCShim
import java.io.File
import java.util.Properties
import stubs.QUERY

fun main(args: Array<String>) {
  val props = Properties()
  props.setProperty(SpannerJDBCShim.LOOKER_TAG, "example")
  if (args.size > 1) props.setProperty(SpannerJDBCShim.AUTH_PROP_KEY, File(args[1]).readText())
  SpannerJDBCShim.createConnection(args[0], props)!!.use { conn ->
    conn.createStatement().executeQuery(QUERY).use { rs ->
      while (rs.next()) println("${rs.getString(1)} ${rs.getString(2)}")
    }
    println("warnings: ${conn.warnings}")
  }
}
