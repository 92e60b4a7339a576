// A stand-in for a Cloud Spanner server: serves google-cloud-spanner's MockSpannerServiceImpl over
// gRPC on localhost, answering QUERY and printing each SQL statement with its request tag.
package stubs

import com.google.cloud.spanner.MockSpannerServiceImpl
import com.google.cloud.spanner.Statement
import com.google.protobuf.ListValue
import com.google.protobuf.Value
import com.google.spanner.v1.ExecuteSqlRequest
import com.google.spanner.v1.PartialResultSet
import com.google.spanner.v1.ResultSet
import com.google.spanner.v1.ResultSetMetadata
import com.google.spanner.v1.StructType
import com.google.spanner.v1.Type
import com.google.spanner.v1.TypeCode
import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetSocketAddress

const val QUERY = "SELECT id, name FROM singers"

/** Starts the stand-in on [port] of localhost; port 0 takes a free one. */
class SpannerStandIn(port: Int) {
  val mock = object : MockSpannerServiceImpl() {
    override fun executeStreamingSql(request: ExecuteSqlRequest, observer: StreamObserver<PartialResultSet>) {
      println("${request.sql} [tag: ${request.requestOptions.requestTag}]")
      super.executeStreamingSql(request, observer)
    }
  }

  init {
    mock.setAbortProbability(0.0)
    val type = StructType.newBuilder()
      .addFields(StructType.Field.newBuilder().setName("id").setType(Type.newBuilder().setCode(TypeCode.INT64)))
      .addFields(StructType.Field.newBuilder().setName("name").setType(Type.newBuilder().setCode(TypeCode.STRING)))
    val rows = ResultSet.newBuilder().setMetadata(ResultSetMetadata.newBuilder().setRowType(type))
    listOf("1" to "Ann", "2" to "Bob").forEach { (id, name) ->
      rows.addRows(ListValue.newBuilder().addValues(Value.newBuilder().setStringValue(id))
        .addValues(Value.newBuilder().setStringValue(name)))
    }
    mock.putStatementResult(MockSpannerServiceImpl.StatementResult.query(Statement.of(QUERY), rows.build()))
  }

  val server: Server =
    NettyServerBuilder.forAddress(InetSocketAddress("localhost", port)).addService(mock).build().start()
}

fun main(args: Array<String>) {
  val standIn = SpannerStandIn(args.firstOrNull()?.toInt() ?: 9010)
  println("Spanner stand-in on localhost:${standIn.server.port}")
  standIn.server.awaitTermination()
}
