/*
 * Adds raw-SQL helpers to a keyed meta mapper: one loads mapped instances from a prepared query,
 * the other reads a single count. Both pass their positional parameters through setPreparedParams,
 * which binds each value by its runtime type and returns the same statement to execute.
 */
package net.belvetro.liftkit.mapper

import java.sql.PreparedStatement

import net.liftweb.db.DB1.db1ToDb
import net.liftweb.mapper._

trait FindableMetaMapper[M <: KeyedMapper[_, M]] {
  self: KeyedMetaMapper[_, M] =>

  def findAllByPreparedStatement(query: String, params: Seq[Any]): List[M] =
    // Delegates to Lift's overload that takes a statement-building function, preparing the query
    // on the given connection and binding params first.
    findAllByPreparedStatement((conn) => setPreparedParams(conn.connection.prepareStatement(query), params))

  def countByPreparedStatement(query: String, params: Seq[Any]): Long = {
    DB.use(DefaultConnectionIdentifier) {
      conn =>
        DB.prepareStatement(query, conn) {
          stmt =>
            val rs = setPreparedParams(stmt, params).executeQuery()
            // Reads column 1 of the first row; an empty result gives 0 instead of failing.
            if (rs.next) rs.getLong(1) else 0L
        }
    }
  }

  /**
    * Binds each parameter to its 1-based position, choosing the setter by its runtime type.
    */
  protected def setPreparedParams(ps: PreparedStatement, params: Seq[Any]) = {
    params.zipWithIndex foreach {
      case (null, idx) =>
        // A null is bound as a VARCHAR-typed SQL NULL, whatever the target column.
        ps.setNull(idx + 1, java.sql.Types.VARCHAR)
      case (p: Int, idx) =>
        ps.setInt(idx + 1, p)
      case (p: Long, idx) =>
        ps.setLong(idx + 1, p)
      case (p: Double, idx) =>
        ps.setDouble(idx + 1, p)
      case (p: Float, idx) =>
        ps.setFloat(idx + 1, p)
      // Keep the java.sql Timestamp, Date and Time cases above java.util.Date, which all three
      // extend.
      case (p: java.sql.Timestamp, idx) =>
        ps.setTimestamp(idx + 1, p)
      case (p: java.sql.Date, idx) =>
        ps.setDate(idx + 1, p)
      case (p: java.sql.Time, idx) =>
        ps.setTime(idx + 1, p)
      case (p: java.util.Date, idx) =>
        ps.setTimestamp(idx + 1, new java.sql.Timestamp(p.getTime))
      case (p: Boolean, idx) =>
        ps.setBoolean(idx + 1, p)
      case (p: String, idx) =>
        ps.setString(idx + 1, p)
      case (p: java.math.BigDecimal, idx) =>
        ps.setBigDecimal(idx + 1, p)
      // Unmatched values fall back to the driver's own setObject mapping.
      case (p, idx) =>
        ps.setObject(idx + 1, p)
    }
    ps
  }
}
