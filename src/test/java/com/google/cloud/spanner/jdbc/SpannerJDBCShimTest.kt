package com.google.cloud.spanner.jdbc

import com.google.auth.oauth2.ServiceAccountCredentials
import com.google.spanner.v1.ExecuteSqlRequest
import java.io.File
import java.security.KeyPairGenerator
import java.sql.SQLException
import java.util.Base64
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.QUERY
import stubs.SpannerStandIn

class SpannerJDBCShimTest {
  private val standIn = SpannerStandIn(0)
  private val url =
    "jdbc:cloudspanner://localhost:${standIn.server.port}/projects/p/instances/i/databases/d;usePlainText=true"

  private fun connect(vararg props: Pair<String, String>) =
    SpannerJDBCShim.createConnection(url, Properties().apply { props.forEach { setProperty(it.first, it.second) } })!!

  private fun serviceAccountJson(email: String): String {
    val key = KeyPairGenerator.getInstance("RSA").generateKeyPair().private
    val pem = Base64.getEncoder().encodeToString(key.encoded)
    return """{"type":"service_account","client_email":"$email","client_id":"1","private_key_id":"k",""" +
      """"private_key":"-----BEGIN PRIVATE KEY-----\n$pem\n-----END PRIVATE KEY-----\n"}"""
  }

  @Test
  fun connectsAndQueriesWithPropertiesAppended() {
    connect("readonly" to "true", "user" to "u", "password" to "pw", "path" to "x", "autocommit" to "").use { conn ->
      assertTrue(conn.isReadOnly)
      val rs = conn.createStatement().executeQuery(QUERY)
      val rows = generateSequence { if (rs.next()) "${rs.getLong(1)} ${rs.getString(2)}" else null }.toList()
      assertEquals(listOf("1 Ann", "2 Bob"), rows)
    }
  }

  @Test
  fun sendsLookerTagAsRequestTag() {
    connect(SpannerJDBCShim.LOOKER_TAG to "dashboard-7").use { it.createStatement().executeQuery(QUERY).close() }
    val request = standIn.mock.getRequestsOfType(ExecuteSqlRequest::class.java).single { it.sql == QUERY }
    assertEquals("dashboard-7", request.requestOptions.requestTag)
  }

  @Test
  fun setsServiceAccountCredentialsUnlessUrlHasCredentials() {
    val json = SpannerJDBCShim.AUTH_PROP_KEY to serviceAccountJson("json@p.iam")
    val credentials = (connect(json) as JdbcConnection).connectionOptions.credentials as ServiceAccountCredentials
    assertEquals("json@p.iam", credentials.clientEmail)
    assertEquals(
      setOf("https://www.googleapis.com/auth/cloud-platform", "https://www.googleapis.com/auth/spanner.admin"),
      credentials.scopes.toSet()
    )
    val file = File.createTempFile("account", ".json").apply { writeText(serviceAccountJson("file@p.iam")) }
    val fromFile = (connect(json, "credentials" to file.path) as JdbcConnection).connectionOptions.credentials
    assertEquals("file@p.iam", (fromFile as ServiceAccountCredentials).clientEmail)
    assertEquals(3, assertFailsWith<SQLException> { connect(SpannerJDBCShim.AUTH_PROP_KEY to "{}") }.errorCode)
  }

  @Test
  fun carriesOptionWarningsOntoConnection() {
    val warning = connect("lenient" to "true", "nosuchproperty" to "1").warnings
    assertTrue(warning.message!!.contains("nosuchproperty"))
  }

  @Test
  fun turnsFailuresIntoSqlExceptions() {
    val e = assertFailsWith<SQLException> { SpannerJDBCShim.createConnection("jdbc:postgresql://h/projects/p", Properties()) }
    assertEquals(3, e.errorCode)
    assertTrue(e.message!!.startsWith("INVALID_ARGUMENT: invalid url"))
    assertNull(SpannerJDBCShim.createConnection(null, Properties()))
    assertEquals(3, assertFailsWith<SQLException> { connect("autocommit" to "maybe") }.errorCode)
  }
}
