/*
 * Stores a ToExtract value as JSON text in one text column: setFromAny and apply write it with
 * DefaultFormats, and extract parses the stored text back.
 */
package net.belvetro.liftkit.mapper.field

/*
 *
 * Supports writing a case class as JSON into a single DB field.
 *
 */
import net.liftweb.mapper._
import net.liftweb.common.Box
import net.liftweb.json.{DefaultFormats, parse, Formats, Serialization}

class MappedJsonField[FieldOwner <: Mapper[FieldOwner], ToExtract <: AnyRef]
(fieldOwner: FieldOwner)(implicit man: Manifest[ToExtract])
  extends MappedTextField(fieldOwner)
{
  implicit protected val __formats: Formats = DefaultFormats

  def extract: Box[ToExtract] = get_?.flatMap({
    jString =>
      for {
        extracted <- parse(jString).extractOpt[ToExtract]
      } yield extracted
    })

  override def setFromAny(in: Any): String = in match {
    // Only instances of ToExtract's runtime class are serialized; other values, such as strings,
    // take the text field's own path.
    case ex: AnyRef if man.runtimeClass.isInstance(ex) => this.set(Serialization.write(ex))
    case _ => super.setFromAny(in)
  }

  /**
   * Returns the owner, so setters can be chained.
   */
  def apply(t: ToExtract)(implicit tman: Manifest[ToExtract]): FieldOwner = {
    this.set(Serialization.write(t))
    fieldOwner
  }
}
