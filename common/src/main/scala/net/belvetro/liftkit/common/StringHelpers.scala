/*
 * Wraps strings for cropping, truncating, blank checks and slug building, and splits a string
 * around a separator with Lift's splitAt.
 */
package net.belvetro.liftkit.common

import net.liftweb.common.{Box, Empty, Full}

object StringHelpers extends StringHelpers with StringHelperImplicits

trait StringHelperImplicits {
  implicit def string2Str(in: String): SuperStr = new SuperStr(in)
  implicit def str2BoxStr(in: String): Box[String] = in.box
}

trait StringHelpers {

  /**
   * No split result yields (str, ""), one pair is returned as is, and any other result gives ("",
   * "").
   */
  def partition(str: String, substring: String = " "): (String, String) =
    net.liftweb.util.StringHelpers.stringToSuper(str).splitAt(substring) match {
      case Nil => (str, "")
      case x :: Nil => x
      case _ => ("", "")
    }

}

class SuperStr(str: String) {

  def crop(max: Int): String = str.substring(0, math.min(str.length, max))

  /**
   * The result can exceed max by the tail's length: truncate(3) on "abcdef" gives "abc...".
   */
  def truncate(max: Int, tail: String = "..."): String = if (str.length > max) crop(max) + tail else str

  /**
   * True for null or whitespace-only strings, so box maps both to Empty.
   */
  def null_? = (str eq null) || str.trim.isEmpty

  def box: Box[String] = if (null_?) Empty else Full(str)

  def dashed = str.replaceAll(" ", "-").replaceAll("[^a-zA-Z0-9-_]", "")

  /**
   * Each non-word character becomes its own dash, so "Hi there!" gives "Hi-there-".
   */
  def urlSafe = {
    val safe = """[^\w]""".r
    safe.replaceAllIn(str.trim, "-")
  }

  def sluggify = urlSafe.toLowerCase

}
