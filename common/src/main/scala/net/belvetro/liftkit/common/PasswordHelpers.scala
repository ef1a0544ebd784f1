/*
 * Two shared random password generators with limited character repetition: one mixes letters,
 * digits and symbols and begins with a letter, the other is alphanumeric; generate draws from
 * either.
 */
package net.belvetro.liftkit.common

import com.Ostermiller.util.RandPass

trait PasswordHelpers {

  private val defaultChars = "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz0123456789!\\#$%&*+-_/?@^".toCharArray

  val withSymbols = {
    val rp = new RandPass(defaultChars)
    rp.setFirstAlphabet(RandPass.LETTERS_ALPHABET)
    rp.setMaxRepetition(1)
    rp
  }

  val alphaNumeric = {
    val rp = new RandPass(RandPass.NUMBERS_AND_LETTERS_ALPHABET)
    rp.setMaxRepetition(1)
    rp
  }

  def generate(len: Int, generator: RandPass = withSymbols): String = generator.getPass(len)

}

object PasswordHelpers extends PasswordHelpers
