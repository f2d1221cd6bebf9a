/*
 * Checks PGP clear-signed license keys and turns their JSON payload into a LicenseConfiguration. A
 * Base64 key is decoded, its clear text is read from the armored stream, and the signature is
 * checked against the production public key, then the legacy test key; with each key the signed
 * bytes are tried first with trailing whitespace removed, then unchanged. A verified payload is
 * accepted only when its license id equals the current or legacy id held by
 * PredefinedLicenseService. The refresh path then parses limitations, type, expiration, components
 * and products into the service, clearing stored license information when this fails.
 */
package com.dravivo.basis.util.license.legacy

import com.dravivo.basis.util.license.Keys.{LegacyTestPublicKey, PublicKey}
import com.dravivo.basis.util.license.LicenseEnums.{LicenseType, Mode, UserAmountType, UserLimitationType}
import com.dravivo.basis.util.license.legacy.LicenseVerifier._
import com.dravivo.basis.util.license.legacy.PredefinedLicenseService.{AMOUNT_TYPE, COMPANY, COMPONENTS, EXPIRATION_DATE, LICENSE_ID, LICENSE_MODE, LICENSE_TYPE, LIMITATION_TYPE, NUMBER_OF_ALLOWED_USERS, PRODUCTS, SEPARATE_ANONYMOUS_USERS, USER_LIMITATIONS}
import com.dravivo.basis.util.license.{License, LicenseConfiguration, LicenseVerificationException, UserLimitation}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.json.JSONObject
import org.apache.commons.lang3.StringUtils
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.openpgp.jcajce.{JcaPGPObjectFactory, JcaPGPPublicKeyRingCollection}
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider
import org.bouncycastle.openpgp.{PGPException, PGPSignatureList, PGPUtil}

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, IOException}
import java.nio.charset.StandardCharsets
import java.util.{Arrays, Base64, Date}
import scala.jdk.CollectionConverters.{CollectionHasAsScala, IterableHasAsScala, IteratorHasAsScala}
import scala.util.{Failure, Success, Try}

/**
 * Holds no state of its own; stored license data and ids are read from and written to
 * predefinedLicenseService.
 */
class LicenseVerifier(val predefinedLicenseService: PredefinedLicenseService) {

  /**
   * A blank stored key yields null; a non-blank key that neither public key verifies throws
   * LicenseVerificationException.
   */
  def licenseInformation(): JSONObject = getLicenseInformation(predefinedLicenseService.getLicenseKey).orNull

  def verify(logger: ILogNode, encodedSignedLicenseKey: String): Boolean = {
    // A blank key gives false without error; any thrown exception is logged and rethrown as
    // LicenseVerificationException with the cause's message appended.
    try getLicenseInformation(encodedSignedLicenseKey).exists(this.verify)
    catch {
      case e: Exception =>
        val message: String =
          "Error processing license key. Please check if you have submitted the full Dravivo license key. " +
            e.getMessage
        logger.warn(message)
        throw new LicenseVerificationException(message)
    }
  }

  def verifyAndRefreshLicenseInformation(logger: ILogNode, encodedSignedLicenseKey: String): Boolean = {
    // Only a thrown exception moves on to the legacy test key; a false result from the production
    // attempt, such as an id mismatch, is returned as is. The isTest flag becomes the negated
    // second argument of LicenseConfiguration.
    val result = Try(verifyAndRefreshLicenseInformation(logger, PublicKey, encodedSignedLicenseKey, isTest = false))
      .orElse(Try(verifyAndRefreshLicenseInformation(logger, LegacyTestPublicKey, encodedSignedLicenseKey, isTest = true)))
    result match {
      case Success(value) => value
      // Reached only when both attempts threw; unlike verify, this clears stored information and
      // returns false instead of rethrowing.
      case Failure(e) =>
        predefinedLicenseService.clearLicenseInformation()
        logger.warn("Error processing license key. Please check if you have submitted the full Dravivo license key. " + e.getMessage)
        false
    }
  }

  private def verifyAndRefreshLicenseInformation(logger: ILogNode, publicKeyString: String, encodedSignedLicenseKey: String, isTest: Boolean): Boolean = {
    // A blank key skips parsing and falls to the None branch, which clears stored information.
    val license = if(StringUtils.isBlank(encodedSignedLicenseKey)) None else getLicenseInformationByString(encodedSignedLicenseKey, publicKeyString)
    val verifiedLicense = license.filter(this.verify)

    verifiedLicense match {
      case Some(license) =>
        val licenseConfig = readLicenseInformation(logger, license, isTest)
        predefinedLicenseService.configureLicenseMode(licenseConfig)
        true
      case None =>
        predefinedLicenseService.clearLicenseInformation()
        false
    }
  }

  /**
   * The legacy id is a def, so it is fetched only when the hashed id does not match; a payload
   * without LICENSE_ID makes getString throw.
   */
  private def verify(license: JSONObject): Boolean = {
    val hashedId: String = predefinedLicenseService.getLicenseId
    val licenseId: String = license.getString(LICENSE_ID)

    def legacyHashedId: String = predefinedLicenseService.getLegacyLicenseId

    hashedId == licenseId || legacyHashedId == licenseId
  }

  private[legacy] def readLicenseInformation(logger: ILogNode, license: JSONObject, isTest: Boolean): LicenseConfiguration = {
    // Each array element is cast to JSONObject, so a non-object element throws.
    val userLimitations: List[UserLimitation] = license.getJSONArray(USER_LIMITATIONS).asScala.map(j => readUserLimitation(j.asInstanceOf[JSONObject])).toList
    val licenseTypeString: String = license.getString(LICENSE_TYPE)

    val licenseType = getLicenseType(licenseTypeString)

    // Perpetual licenses get no expiration; other types read EXPIRATION_DATE as milliseconds since
    // the epoch, which new Date expects.
    val expirationDate: Option[Date] = licenseType match {
      case LicenseType.PERPETUAL => None
      case _ => Some(new Date(license.getLong(EXPIRATION_DATE)))
    }

    val company: String = license.getString(COMPANY)

    // A missing COMPONENTS array gives an empty set; elements are turned into strings with
    // toString.
    val components =
    if(!license.has(COMPONENTS))
      Set.empty[String]
    else
      license.getJSONArray(COMPONENTS).asScala.map(_.toString).toSet

    val products = if(!license.has(PRODUCTS))
      Map.empty[String, Map[String, AnyRef]]
    else {
      val jsonProducts = license.getJSONObject(PRODUCTS)
      jsonProducts.keys.asScala.map{productName: String =>
        val jsonProduct = jsonProducts.getJSONObject(productName)
        // Only String, Integer and Boolean property values are kept; nested objects, arrays and
        // other numeric types are dropped, so {"a":"x","c":[1]} becomes Map(a -> "x").
        val product = jsonProduct.keys().asScala.flatMap(propertyName =>
          jsonProduct.get(propertyName) match {
            case v: String => Some(propertyName -> v)
            case v: Integer => Some(propertyName -> v)
            case v: java.lang.Boolean => Some(propertyName -> v)
            case _ => None
          }
        ).toMap
        productName -> product
      }.toMap
    }

    logger.info("Project company name is '" + company + "'")
    logger.info("License expiration date is '" + expirationDate + "'")
    logger.info("License type is: '" + licenseTypeString + "'")
    // getMode and getBoolean throw on an unknown mode or a missing SEPARATE_ANONYMOUS_USERS; on
    // the production attempt that throw makes the caller retry with the legacy key.
    val lic = new License(license.getString(LICENSE_ID), Option(licenseType), Option(getMode(license.getString(LICENSE_MODE))), company, components, products, license.getBoolean(SEPARATE_ANONYMOUS_USERS), userLimitations, expirationDate)

    LicenseConfiguration(lic, !isTest)
  }
}

object LicenseVerifier {
  /**
   * Non-blank keys never yield None here, because getLicenseInformationByString either returns
   * Some or throws.
   */
  private def getLicenseInformation(encodedSignedLicenseKey: String): Option[JSONObject] = {
    if(StringUtils.isBlank(encodedSignedLicenseKey)) {
      None
    } else {
      Try(getLicenseInformationByString(encodedSignedLicenseKey, PublicKey))
        .orElse(Try(getLicenseInformationByString(encodedSignedLicenseKey, LegacyTestPublicKey)))
        .getOrElse(throw new LicenseVerificationException("Couldn't get license information"))
    }
  }

  /**
   * Order matters: the clear-text section must be consumed from the armored stream before the
   * object factory reads the signature packet that follows it. Only the first signature is
   * checked. The preprocessor changes just the bytes given to the verifier; the returned text is
   * the unchanged clear text, decoded with the platform default charset.
   */
  private def getVerifiedText(publicKey: String, content: Array[Byte], signaturePreprocessor: Array[Byte] => Array[Byte]): Option[String] = {
    val armoredInputStream = new ArmoredInputStream(new ByteArrayInputStream(content))
    val clearTextBytes = getClearTextBytes(armoredInputStream)
    val pgpFact = new JcaPGPObjectFactory(armoredInputStream)

    pgpFact.nextObject() match {
      case firstObject: PGPSignatureList =>
        val signature = firstObject.get(0)
        val pgpRing = new JcaPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKey.getBytes(StandardCharsets.UTF_8))))
        val pgpPublicKey = pgpRing.getPublicKey(signature.getKeyID)
        // An unknown key id throws instead of giving None, so switching public keys happens in the
        // callers' Try chains.
        if (pgpPublicKey == null)
          throw new LicenseVerificationException("Key verification failed (10020)")

        signature.init(new JcaPGPContentVerifierBuilderProvider(), pgpPublicKey)
        signature.update(signaturePreprocessor(clearTextBytes))

        // A failed check gives None, letting the caller retry with the other preprocessor.
        if (signature.verify()) {
          Some(new String(clearTextBytes))
        } else {
          None
        }

      case _ =>
        throw new LicenseVerificationException("Key verification failed (10010). The key is not in a valid format.")
    }
  }

  @throws[LicenseVerificationException]
  private def getLicenseInformationByString(encodedSignedLicenseKey: String, publicKeyString: String): Option[JSONObject] = {
    try {
      val signedLicenseKey = Base64.getDecoder.decode(encodedSignedLicenseKey.getBytes(StandardCharsets.UTF_8))
      val licenseText = getVerifiedText(publicKeyString, signedLicenseKey, stripTrailingWhitespace)
          .orElse(getVerifiedText(publicKeyString, signedLicenseKey, identity))
          .getOrElse(throw new LicenseVerificationException("Key verification failed (10030)"))
      Some(new JSONObject(licenseText))
    } catch {
      // Only IOException and PGPException are wrapped; a JSONException from a payload that is not
      // JSON propagates unchanged.
      case e: IOException =>
        throw new LicenseVerificationException("Key verification failed (10050)", Some(e))
      case e: PGPException =>
        throw new LicenseVerificationException("Key verification failed (10060 | 10070 | 10080)", Some(e))
    }
  }

  /**
   * Used as the first preprocessor, so a signature made over text without its trailing line break
   * still verifies.
   */
  private def stripTrailingWhitespace(content: Array[Byte]): Array[Byte] = {
    // remove spaces, CR, LF and Tab characters from the end of the content
    val whitespace = content.view.reverse.indexWhere(b => b != 0x20 && b != 0x0D && b != 0x0A && b != 0x09)
    // Example: "ab \r\n" has length 5 and the first non-whitespace byte in reverse order is 'b' at
    // index 3, so 5 - 3 = 2 bytes, "ab", are kept.
    Arrays.copyOf(content, content.length - whitespace)
  }

  @throws[IOException]
  private def getClearTextBytes(armoredInputStream: ArmoredInputStream): Array[Byte] = {
    val out: ByteArrayOutputStream = new ByteArrayOutputStream

    // Stops at end of stream or once the armored stream leaves the clear-text section; the byte
    // read at that moment is not written.
    def loop(ch: Int): Unit = if(ch < 0 || !armoredInputStream.isClearText) () else {
      out.write(ch)
      loop(armoredInputStream.read())
    }

    loop(armoredInputStream.read())
    out.toByteArray
  }

  private def readUserLimitation(userLimitationJson: JSONObject): UserLimitation = {
    val userLimitationType: String = userLimitationJson.getString(LIMITATION_TYPE)
    val amountType: String = userLimitationJson.getString(AMOUNT_TYPE)

    val userLimitationTypeEnum: UserLimitationType = getUserLimitationType(userLimitationType)
    val userAmountType: UserAmountType = getAmountType(amountType)

    // The count is read only for SPECIFIED; UNLIMITED stores 0 and does not require
    // NUMBER_OF_ALLOWED_USERS.
    val numberOfAllowedUsers: Int = if (userAmountType != UserAmountType.SPECIFIED) 0 else userLimitationJson.getInt(NUMBER_OF_ALLOWED_USERS)
    UserLimitation(userLimitationTypeEnum, userAmountType, numberOfAllowedUsers)
  }

  /**
   * Matching is exact and case-sensitive; any other string throws DravivoRuntimeException, which
   * readLicenseInformation does not catch.
   */
  private def getUserLimitationType(userLimitationType: String): UserLimitationType = {
    userLimitationType match {
      case "Named" => UserLimitationType.NAMED
      case "Concurrent" => UserLimitationType.CONCURRENT
      case "ConcurrentAnonymous" => UserLimitationType.CONCURRENT_ANONYMOUS
      case type_ => throw new DravivoRuntimeException("Unknown user limitation type '" + type_ + "'")
    }
  }

  private def getAmountType(amountType: String): UserAmountType = {
    amountType match {
      case "Unlimited" => UserAmountType.UNLIMITED
      case "Specified" => UserAmountType.SPECIFIED
      case type_ => throw new DravivoRuntimeException("Unknown amount type '" + type_ + "'")
    }
  }

  /**
   * A license type other than the two listed throws, as with the other enum mappings below.
   */
  private def getLicenseType(licenseType: String): LicenseType = {
    licenseType match {
      case "Perpetual" => LicenseType.PERPETUAL
      case "Subscription" => LicenseType.SUBSCRIPTION
      case type_ => throw new DravivoRuntimeException("Unknown license type '" + type_ + "'")
    }
  }

  private def getMode(mode: String): Mode = {
    mode match {
      case "Production" => Mode.PRODUCTION
      case "Testing" => Mode.TESTING
      case "Acceptance" => Mode.ACCEPTANCE
      case _ => throw new DravivoRuntimeException("Unknown mode '" + mode + "'")
    }
  }
}
