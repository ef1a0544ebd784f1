package net.belvetro.liftkit.common

import scala.collection.mutable.HashMap

import net.liftweb.common._
import net.liftweb.util.Helpers._

/**
 * An enumeration implementation, with Values having names.
 *
 * @tparam EnumType the type of this enumeration's values
 */
trait CustomEnum[EnumType] {

  /** The id the next Value will get */
  protected var nextId = 0

  /** Decides, given an id and a value, whether the value is listed in validValues. */
  def isValidValue(id: Int, v: EnumType): Boolean = id > 0

  /** Returns valid values for this enumeration */
  def validValues: List[EnumType] =
    // By default the first value, with id 0, is not valid.
    values.toList.sortBy(_._1).filter((isValidValue _).tupled).map(_._2)

  /** Returns all values for this enumeration, ordered by id */
  lazy val all: Seq[EnumType] = values.toSeq.sortWith{_._1 < _._1}.map{_._2}

  /** The values of this enumeration, by id */
  protected val values = new HashMap[Int, EnumType]

  /** Find an enumeration value by it's name */
  def withName(n: String): Box[EnumType] = values.find(_._2.toString == n).map(_._2)

  /** Get a value by ID */
  def apply(id: Int): EnumType = values(id)

  /** Get a value by the name of the member holding it */
  def get(n: String): EnumType = getClass.getMethods.find(_.getName == n).get.invoke(this).asInstanceOf[EnumType]

  /** Try to get a value by name */
  def get_?(n: String): Box[EnumType] = tryo(get(n))

  trait Value {
    this: EnumType =>

    /** Takes the enumeration's next id and registers this value under it */
    val id: Int = CustomEnum.this.synchronized {
      nextId = nextId + 1
      nextId - 1
    }

    // Values register on construction, so lookups see a value only after its object is
    // initialized; all caches what was registered at its first access.
    CustomEnum.this.synchronized { values += (id -> this) }

    /**The name of this enum value */
    def name: String

    def getEnum: CustomEnum[EnumType] = CustomEnum.this

    /** Return the name of this enum value */
    override def toString = name
  }
}
