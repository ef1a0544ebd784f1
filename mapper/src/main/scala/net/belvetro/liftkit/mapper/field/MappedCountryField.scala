package net.belvetro.liftkit.mapper.field

/*
 *
 * Extends MappedCountry field with validation and custom coercion
 *
 */
import net.liftweb.mapper._

class MappedCountryField[FieldOwner <: Mapper[FieldOwner]](fieldOwner: FieldOwner)
  extends MappedCountry(fieldOwner)
  with Validatable[Countries.Value, FieldOwner]
{
  /**
   * Only these exact, case-sensitive strings map to a country; any other string sets
   * defaultValue, and non-strings fall through to super.
   */
  override def setFromAny(v: Any): Countries.Value = v match {
    case s: String => this.set(s match {
      case "USA" | "US" | "United States" => Countries.USA
      case "SE" | "Sweden" => Countries.Sweden
      case "AU" | "Australia" => Countries.Australia
      case "CA" | "Canada" => Countries.Canada
      case "DE" | "Germany" => Countries.Germany
      case "UK" | "United Kingdom" => Countries.UK
      case _ => defaultValue
    })
    case _ => super.setFromAny(v)
  }
}
