package net.belvetro.liftkit.mapper
package field

import net.liftweb.common._
import net.liftweb.http._
import net.liftweb.mapper._
import scala.xml.NodeSeq

trait Validatable[TheFieldType, TheOwnerType <: Mapper[TheOwnerType]] { self: MappedField[TheFieldType, TheOwnerType] =>

  /**
   * The box of the field. If the field is empty, return Empty, otherwise Full
   */
  def get_? : Box[TheFieldType] = {
    // blank strings count as empty
    def filter(v: TheFieldType): Boolean = v match {
      case i: String => i.trim.nonEmpty
      case _ => true
    }
    // Option(get) turns null into Empty, and whitespace-only strings are dropped as well;
    // non-string values are always kept.
    Box.option2Box(Option(get).filter(filter))
  }

  /**
    * The class to apply to a feedback container as a result of field validation ("error" by default)
    * @return css class
    */
  def errorClass: Box[String] = Full("error")

  /**
    * The class to apply to a feedback container as a result of field validation ("warn" by default)
    * @return css class
    */
  def warningClass: Box[String] = Full("warn")

  /**
    * The class to apply to a feedback container as a result of field validation ("notice" by default)
    * @return css class
    */
  def noticeClass: Box[String] = Full("notice")

  def cssClassFromNoticeType(t: NoticeType.Value): Box[String] = t match {
    case NoticeType.Error   => errorClass
    case NoticeType.Warning => warningClass
    case NoticeType.Notice  => noticeClass
  }

  def currentMessages: List[(Box[String], NodeSeq)] = {
    S.getNotices.collect {
      // Keeps only notices tied to this field's uniqueFieldId.
      case (t, ns, _fieldId) if _fieldId == uniqueFieldId =>
        (cssClassFromNoticeType(t), ns)
    }
  }

  def currentMessages(t: NoticeType.Value): List[(Box[String], NodeSeq)] = {
    S.getNotices.collect {
      // The backticks match only notices of the given type t; without them the pattern would bind
      // a new name and match every type.
      case (`t`, ns, _fieldId) if _fieldId == uniqueFieldId =>
        (cssClassFromNoticeType(t), ns)
    }
  }

  /**
    * Does the field have any associated errors?
    * @return `true` if at least one error is associated with the field, otherwise `false`
    */
  def hasError_? : Boolean = currentMessages(NoticeType.Error).nonEmpty

  /**
    * Does the field have any associated warnings?
    * @return `true` if at least one warning is associated with the field, otherwise `false`
    */
  def hasWarning_? : Boolean = currentMessages( NoticeType.Warning).nonEmpty

  /**
    * Does the field have any associated notices?
    * @return `true` if at least one notice is associated with the field, otherwise `false`
    */
  def hasNotice_? : Boolean = currentMessages( NoticeType.Notice).nonEmpty

  /**
   * An Empty input gives "", so Empty plus Full("error") yields " error" with a leading space;
   * appending "warn" to that yields "error warn".
   */
  private def appendClass(in: Box[String], c: Box[String]) = in.openOr("").trim + " " + c.openOr("")

  /**
    * When form processing is complete, you can use this method to set the message CSS class if there are errors
    * or notices.  If there are errors, the CSS class is set to errorClass.
    *
    * @return css class
    */
  def getMessageClass: Box[String] = {
    // Classes are appended in the order error, warn, notice; the result stays Empty when the field
    // has no messages.
    var messageClass: Box[String] = Empty
    if (hasError_?) {
      messageClass = Full(appendClass(messageClass, errorClass))
    }
    if (hasWarning_?) {
      messageClass = Full(appendClass(messageClass, warningClass))
    }
    if (hasNotice_?) {
      messageClass = Full(appendClass(messageClass, noticeClass))
    }
    messageClass
  }

}

trait Pwned { self: Foreigner =>

  override def afterDelete {
    // After this record is deleted, whatever retrieve yields is deleted too; nothing happens if it
    // yields nothing.
    self.retrieve.foreach(_.delete_!)
  }

}
