/*
 * Turns raw entries from a mutable configuration map into typed settings: booleans, strings,
 * integers, longs, durations, maps, hash algorithm and cost pairs, development-mode flags, and
 * readable or writable files and directories. Each public checker hands a conversion closure to
 * checkValue, which removes the parameter from the map and decides whether to keep the current
 * value or convert the new one. Invalid input is reported by throwing DravivoRuntimeException
 * through error. File and directory checks share checkFileOrDirectory, which runs its problem
 * reports through the overridable fileError. Because each call consumes its key, a second check of
 * the same parameter finds it absent and returns its current value.
 */
package com.dravivo.basis.conf

import com.dravivo.configuration.Configuration.DurationType
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.model.HashAlgorithmType
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.json.{JSONException, JSONObject}
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import java.io.File
import java.util.Locale
import scala.collection.immutable
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * Registered as a component under its own class, with the log manager injected at activation.
 */
@Component(service = Array(classOf[ConfigValueChecker]))
class ConfigValueChecker @Activate() (@Reference logManager: ILogManager) {

  import ConfigValueChecker._

  private val logger: ILogNode = logManager.getLogNode("Configuration")

  def checkFile(
      config: java.util.Map[String, AnyRef],
      param: String,
      currentValue: File,
      mustCanWrite: Boolean,
      overwrite: Boolean
  ): File =
    checkFileOrDirectory(config, param, currentValue, mustCanWrite, overwrite) { file =>
      if (!file.isFile) fileError(s"$param $file is not a regular file")
    }

  def checkDirectory(
      config: java.util.Map[String, AnyRef],
      param: String,
      currentValue: File,
      mustCanWrite: Boolean,
      overwrite: Boolean
  ): File =
    checkFileOrDirectory(config, param, currentValue, mustCanWrite, overwrite) { file =>
      if (!file.isDirectory) fileError(s"$param $file is not a directory")
    }

  /**
   * Accepts a Boolean, the Integers 1 and 0, or a trimmed string "1", "0", "true" or "false" in
   * any case; for example " TRUE " gives true, while Integer 2 or "yes" is rejected.
   */
  def checkBoolean(config: java.util.Map[String, AnyRef], param: String, currentValue: java.lang.Boolean, overwrite: Boolean): java.lang.Boolean =
    checkValue(config, param, currentValue, overwrite) {
      case value: java.lang.Boolean => value
      case value: Integer if value == 1 => true
      case value: Integer if value == 0 => false
      case value: String => value.trim() match {
        case "1" => true
        case "0" => false
        case value if value.equalsIgnoreCase("true") => true
        case value if value.equalsIgnoreCase("false") => false
        case _ => error(s"$param should have a string, integer or boolean value, representing true or false, 1 or 0")
      }
      case _ => error(s"$param should have a string, integer or boolean value, representing true or false, 1 or 0")
    }

  def checkString(config: java.util.Map[String, AnyRef], param: String, currentValue: String, overwrite: Boolean): String =
    checkValue(config, param, currentValue, overwrite) {
      // Only surrounding whitespace is removed, so an all-blank string comes back empty rather
      // than being rejected.
      case s: String => s.trim
      case _ => error(s"$param should have a string value")
    }

  /**
   * Accepts an already-parsed tuple as is, or a string such as "bcrypt:12", which the pattern
   * splits into "bcrypt" and "12".
   */
  def checkHashAlgorithm(config: java.util.Map[String, AnyRef], param: String, currentValue: (HashAlgorithmType, Integer), overwrite: Boolean): (HashAlgorithmType, Integer) =
    checkValue(config, param, currentValue, overwrite) {
      case (algorithmType: HashAlgorithmType, cost: Integer) => (algorithmType, cost)
      case value: String => value match {
        // The pattern must match the whole string and the name part cannot hold a colon, so
        // "bcrypt:abc" fails here with the format message; with no colon part, costText is null.
        case HashAlgorithmPattern(algorithmText, costText) =>
          checkHashAlgorithm(param, algorithmText, costText)
        case _ => error(s"$param should be in the format ALGORITHM[:COST]")
      }
      case _ => error(s"$param should have a string or HashAlgorithmType enum value")
    }

  private def checkHashAlgorithm(param: String, algorithmText: String, costText: String): (HashAlgorithmType, Integer) = {
    def validateCost(c: Int): Unit = {
      if (c < MinBCryptCost || c > MaxBCryptCost) {
        error(s"$param cost value should be a value between $MinBCryptCost and $MaxBCryptCost")
      }
    }

    // Locale.ROOT keeps upper-casing independent of the default locale, so enum names resolve the
    // same on every system.
    val name = algorithmText.trim.toUpperCase(Locale.ROOT)
    val algorithmType = try {
      HashAlgorithmType.valueOf(name)
    } catch {
      case e: IllegalArgumentException => error(s"Hash algorithm $name is not supported: ${e.getMessage}")
    }
    // The cost part is optional; without it the default BCrypt cost applies
    val cost = Option(costText).map { text =>
      try text.toInt
      catch {
        case _: NumberFormatException =>
          error(s"$param cost value should be a value between $MinBCryptCost and $MaxBCryptCost")
      }
    }.tapEach(validateCost).headOption.getOrElse(DefaultBCryptCost)
    (algorithmType, cost)
  }

  def checkInteger(config: java.util.Map[String, AnyRef], param: String, currentValue: Integer, overwrite: Boolean): Integer =
    checkValue(config, param, currentValue, overwrite) {
      case value: Integer => value
      case value: String =>
        try {
          // Whitespace is trimmed before parsing; values outside the Int range raise
          // NumberFormatException and are reported as errors.
          Integer.valueOf(value.trim.toInt)
        } catch {
          case ex: NumberFormatException =>
            error(s"$param option should have an integer value: ${ex.getMessage}")
        }
      case _ => error(s"$param should have an integer value, or a string value representing a number")
    }

  def checkDuration(
      config: java.util.Map[String, AnyRef],
      param: String,
      currentValue: FiniteDuration,
      overwrite: Boolean,
      durationType: DurationType = DurationType.Millis
  ): FiniteDuration =
    // The raw value of any type goes to durationType.parse, which reads it as milliseconds unless
    // the caller passes another DurationType.
    checkValue(config, param, currentValue, overwrite) { value =>
      try {
        durationType.parse(param, value)
      } catch {
        // Non-fatal parse failures are rethrown as DravivoRuntimeException with the same message,
        // like the other checkers. Fatal errors propagate unchanged.
        case NonFatal(e) => throw new DravivoRuntimeException(e.getMessage)
      }
    }

  def checkLong(config: java.util.Map[String, AnyRef], param: String, currentValue: java.lang.Long, overwrite: Boolean): java.lang.Long =
    checkValue(config, param, currentValue, overwrite) {
      case value: java.lang.Long => value
      // An Integer is widened to a long, so the config map may hold either numeric type.
      case value: Integer => value.longValue()
      case value: String =>
        try {
          value.trim.toLong
        } catch {
          case ex: NumberFormatException =>
            error(s"$param option should have a 'long' value: ${ex.getMessage}")
        }
      case _ => error(s"$param should have a 'long' value, or a string value representing a number")
    }

  def checkMap(
      config: java.util.Map[String, AnyRef],
      param: String,
      currentValue: java.util.Map[String, AnyRef],
      overwrite: Boolean
  ): java.util.Map[String, AnyRef] =
    checkValue(config, param, currentValue, overwrite) {
      // Generic type arguments are erased at runtime, so any java.util.Map matches this case; a
      // Scala immutable map is wrapped as a Java map, a blank string gives an empty map, and other
      // strings must parse as a JSON object.
      case value: java.util.Map[String, AnyRef] => value
      case value: immutable.Map[String, AnyRef] => value.asJava
      case value: String =>
        if (value.trim.isEmpty) new java.util.HashMap[String, AnyRef]
        else {
          try {
            JSONConverter.convertToMap(new JSONObject(value)).asJava
          } catch {
            case _: JSONException =>
              error(s"$param option should have a 'JSONObject' value: $value")
          }
        }
      case _ => error(s"$param should have a 'JSONObject' value, or a string value representing a JSONObject")
    }

  def checkDevelopmentMode(config: java.util.Map[String, AnyRef], param: String, currentValue: Boolean, overwrite: Boolean): Boolean =
    // A trimmed, lower-cased string matches the first mode name it prefixes, in DtapModes order:
    // "dev" gives true, "t" hits "testing" before "trial" and gives true, "accept" gives false; an
    // empty string is rejected.
    checkValue(config, param, currentValue, overwrite) {
      case value: java.lang.Boolean => value
      case value: String =>
        val dtap = value.trim.toLowerCase(Locale.ROOT)
        DtapModes.collectFirst {
          case (name, result) if dtap.nonEmpty && name.startsWith(dtap) => result
        }.getOrElse {
          error(s"$param $dtap is not a valid DTAP Mode")
        }
      case _ => error(s"$param should have a string value representing a DTAP Mode")
    }

  /**
   * Overridable hook for file problems; by default it throws, so the remaining file checks are
   * skipped.
   */
  protected def fileError(message: String): Unit = {
    error(message)
  }

  private def checkFileOrDirectory(
      config: java.util.Map[String, AnyRef],
      param: String,
      currentValue: File,
      writable: Boolean,
      overwrite: Boolean
  )(checkType: File => Unit): File = {

    // Checks run in this order: convert to File, check its kind, then readability, then
    // writability only when requested.
    checkValue(config, param, currentValue, overwrite) { value =>
      val file = value match {
        case file: File => file
        case value: String => new File(value.trim)
        case _ => error(s"$param should have a String or File value")
      }

      checkType(file)

      if (!file.canRead)
        fileError(s"$param $file is not readable by this process")

      if (writable && !file.canWrite)
        fileError(s"$param $file is not writable by this process")

      file
    }
  }

  private def checkValue[A](
      config: java.util.Map[String, AnyRef],
      param: String,
      currentValue: A,
      overwrite: Boolean
  )(convert: AnyRef => A): A = {
    // Removing the key consumes it whether or not it is used; a null result means the key was
    // absent or mapped to null.
    val newValue = config.remove(param)
    (newValue, currentValue) match {
      case (null, _)                    => currentValue
      // A non-null current value wins unless overwrite is set; a null current value is always
      // replaced by the new value.
      case (_, current) if current != null && !overwrite => {
        logger.trace(s"$param already set, and not overwriting, removing value: $newValue")
        currentValue
      }
      case (_, _) => {
        val result = convert(newValue)
        logger.trace(s"$param set to $result")
        result
      }
    }
  }

}

object ConfigValueChecker {
  /**
   * SeqMap keeps insertion order, and that order decides which name wins when a prefix matches
   * several.
   */
  private val DtapModes = immutable.SeqMap(
    "development" -> true,
    "testing" -> true,
    "acceptance" -> false,
    "acceptation" -> false,
    "production" -> false,
    "trial" -> false
  )

  private val HashAlgorithmPattern = """([^:]+)(?::(\d+))?""".r
  /**
   * Bounds are inclusive, so costs 10 through 30 are accepted, and 10 is used when the cost is
   * omitted.
   */
  private val DefaultBCryptCost = 10
  private val MinBCryptCost = 10
  private val MaxBCryptCost = 30

  /**
   * Returns Nothing, so it can end a match case of any result type.
   */
  private def error(message: String): Nothing =
    throw new DravivoRuntimeException(message)
}
