/*
 * Sets credentials on a connection options builder through one static method placed in the
 * builder's own package.
 */
package com.google.cloud.spanner.connection

import com.google.auth.Credentials

object SpannerConnectionShim {

  @JvmStatic
  fun callSetCredentials(
    builder: ConnectionOptions.Builder,
    credentials: Credentials
  ): ConnectionOptions.Builder {
    return builder.setCredentials(credentials)
  }
}
