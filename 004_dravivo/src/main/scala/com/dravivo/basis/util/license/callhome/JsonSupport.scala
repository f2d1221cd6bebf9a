/*
 * Supplies the spray-json formats, usable as Akka HTTP marshallers through SprayJsonSupport, for
 * the request payload, the server response, signed licenses and the License model. The public
 * formats are built from private implicit formats for log levels, dates, UUIDs, enums and user
 * limitations. A val made with jsonFormatN captures the implicits it needs when the object
 * initializes, so it must come after the vals it relies on. The implicit objects are created on
 * first use. Log levels can only be read, and UUIDs can only be written.
 */
package com.dravivo.basis.util.license.callhome

import java.util.{Date, UUID}

import spray.json._
import LicenseServerProtocol._
import com.dravivo.basis.util.license.LicenseEnums.{LicenseType, Mode, UserAmountType, UserLimitationType}
import com.dravivo.basis.util.license.{License, LicenseEnums, UserLimitation}

private[license] object JsonSupport extends akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport with DefaultJsonProtocol {
  /**
   * lift gives a format that cannot write, so log levels are only read. The match ignores case:
   * "ERROR" and "error" both give LogLevel.Error. Any other text, or a value that is not a string,
   * fails.
   */
  private implicit val logLevelFormat = lift(new JsonReader[LogLevel] {
    def read(json: JsValue) = json match {
      case JsString(value) if value equalsIgnoreCase "critical" => LogLevel.Critical
      case JsString(value) if value equalsIgnoreCase "error" => LogLevel.Error
      case JsString(value) if value equalsIgnoreCase "warning" => LogLevel.Warning
      case JsString(value) if value equalsIgnoreCase "info" => LogLevel.Info
      case _ => deserializationError("Level expected")
    }
  })
  private implicit val logMessageFormat: JsonFormat[LogMessage] = jsonFormat2(LogMessage)
  implicit val signedLicenseFormat: JsonFormat[SignedLicense] = jsonFormat2(SignedLicense)
  implicit val licenseInformationResponseFormat: RootJsonFormat[LicenseServerResponse] = jsonFormat2(LicenseServerResponse)
  /**
   * Dates travel as milliseconds since the epoch. A null Date is written as JsNull. A fractional
   * number is cut by toLong, so 12.9 is read as 12 ms.
   */
  private implicit object ExpirationDateFormat extends RootJsonFormat[Date] {
    override def write(date: Date): JsValue = Option(date).map(d => JsNumber(d.getTime)).getOrElse(JsNull)
    override def read(json: JsValue): Date = json match {
      case JsNumber(time) => new Date(time.toLong)
      case _ => deserializationError("Number expected")
    }
  }
  private implicit val userDataFormat: JsonFormat[UserData] = jsonFormat6(UserData)
  /**
   * UUIDs are write-only and use their standard string form. A null UUID becomes JsNull.
   */
  private implicit val uuidFormat = lift(new JsonWriter[UUID] {
    override def write(uuid: UUID): JsValue = Option(uuid).map(u => new JsString(u.toString)).getOrElse(JsNull)
  })
  implicit val licenseServerRequestPayloadFormat: RootJsonFormat[LicenseServerRequestPayload] = jsonFormat4(LicenseServerRequestPayload)
  /**
   * Each enum is written by its name. It is read back through the companion's extractor, and any
   * string the extractor rejects fails.
   */
  private implicit object LicenseTypeFormat extends RootJsonFormat[LicenseType] {
    def write(licenseType: LicenseType): JsValue = JsString(licenseType.name)
    def read(json: JsValue): LicenseType = json match {
      case JsString(LicenseEnums.LicenseType(licenseType)) => licenseType
      case _ => deserializationError("LicenseType expected")
    }
  }
  private implicit object ModeFormat extends RootJsonFormat[Mode] {
    def write(mode: Mode): JsValue = JsString(mode.name)
    def read(json: JsValue): Mode = json match {
      case JsString(LicenseEnums.Mode(mode)) => mode
      case _ => deserializationError("Mode expected")
    }
  }
  private implicit object UserLimitationTypeFormat extends RootJsonFormat[UserLimitationType] {
    def write(userLimitationType: UserLimitationType): JsValue = JsString(userLimitationType.name)
    def read(json: JsValue): UserLimitationType = json match {
      case JsString(LicenseEnums.UserLimitationType(userLimitationType)) => userLimitationType
      case _ => deserializationError("UserLimitationType expected")
    }
  }
  private implicit object UserAmountTypeFormat extends RootJsonFormat[UserAmountType] {
    def write(userAmountType: UserAmountType): JsValue = JsString(userAmountType.name)
    def read(json: JsValue): UserAmountType = json match {
      case JsString(LicenseEnums.UserAmountType(userAmountType)) => userAmountType
      case _ => deserializationError("UserAmountType expected")
    }
  }
  /**
   * The count is written only for SPECIFIED. For UNLIMITED it is dropped, so reading that JSON
   * back gives a count of 0.
   */
  private implicit object UserLimitationJsonFormat extends RootJsonFormat[UserLimitation] {
    def write(userLimitation: UserLimitation): JsObject = {
      userLimitation match {
        case UserLimitation(limitationType, LicenseEnums.UserAmountType.SPECIFIED, numberOfAllowedUsers) =>
          JsObject("LimitationType" -> limitationType.toJson, "AmountType" -> UserAmountTypeFormat.write(LicenseEnums.UserAmountType.SPECIFIED),
            "NumberOfAllowedUsers" -> JsNumber(numberOfAllowedUsers))
        case UserLimitation(limitationType, LicenseEnums.UserAmountType.UNLIMITED, _) =>
          JsObject("LimitationType" -> limitationType.toJson, "AmountType" -> UserAmountTypeFormat.write(LicenseEnums.UserAmountType.UNLIMITED))
      }
    }
    def read(json: JsValue): UserLimitation = {
      val jsonObject = json.asJsObject
      // getFields returns only the keys that exist. If either key is missing, the Seq is shorter
      // than two and the second case fails. A missing NumberOfAllowedUsers gives 0.
      jsonObject.getFields("LimitationType", "AmountType") match {
        case Seq(limitationType, amountType) =>
          UserLimitation(limitationType.convertTo[UserLimitationType],
            amountType.convertTo[UserAmountType], jsonObject.fields.get("NumberOfAllowedUsers").fold(0)(_.convertTo[Int]))
        case _ => deserializationError("UserLimitation expected")
      }
    }
  }
  implicit object LicenseFormat extends JsonFormat[License] {
    /**
     * Holds the loosely typed product maps, used only for the values inside Products. Write turns
     * Int, String and Boolean values into numbers, strings and booleans.
     */
    private implicit val anyMapJsonFormat: JsonFormat[Map[String, Any]] = new RootJsonFormat[Map[String, Any]] {

      override def write(map: Map[String, Any]): JsValue = {
        val fields = map.map {
          case (k, v: Int) => k -> JsNumber(v)
          case (k, v: String) => k -> JsString(v)
          case (k, v: Boolean) => k -> JsBoolean(v)
        }

        JsObject(fields)
      }

      override def read(json: JsValue): Map[String, Any] = json match {
        case JsObject(fields) =>
          // collect silently drops every entry it cannot type. For example,
          // {"a":1,"b":2.5,"c":null} reads as Map("a" -> 1), because 2.5 is not a valid Int.
          fields.collect {
            case (k, v: JsNumber) if v.value.isValidInt =>
              k -> v.value.intValue

            case (k, v: JsString) => k -> v.value

            case (k, v: JsBoolean) => k -> v.value
          }

        case _ =>
          deserializationError("Object expected")
      }
    }
    /**
     * Writing uses a derived nine-field format that is rebuilt on each call. It picks up the
     * private formats in scope, including the Any map above.
     */
    override def write(license: License): JsValue = jsonFormat9(License).write(license)
    /**
     * Map.apply throws if a required key is absent. LicenseType and RuntimeMode must be present
     * but may be null, which gives None. A missing Products gives an empty map, and a missing
     * ExpirationDate gives None.
     */
    override def read(json: JsValue): License = {
      val fields = json.asJsObject.fields
      License(fields("LicenseID").convertTo[String],
        fields("LicenseType").convertTo[Option[LicenseType]],
        fields("RuntimeMode").convertTo[Option[Mode]],
        fields("Company").convertTo[String],
        fields("Components").convertTo[Set[String]],
        fields.get("Products").map(_.convertTo[Map[String, Map[String, Any]]]).getOrElse(Map.empty),
        fields("SeparateAnonymousUsers").convertTo[Boolean],
        fields("UserLimitations").convertTo[Iterable[UserLimitation]],
        fields.get("ExpirationDate").map(_.convertTo[Date])
      )
    }
  }
}
