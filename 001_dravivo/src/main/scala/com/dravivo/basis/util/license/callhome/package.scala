package com.dravivo.basis.util.license

import java.net.URL
import java.util.Base64
import java.util.Date
import java.util.UUID

import com.dravivo.basis.util.license.Keys.PublicKey

package object callhome {

  /**
   * Plain alias, so the compiler will not stop a LicenseId being passed where a LicenseKey is
   * expected.
   */
  type LicenseKey = String

  type LicenseId = String

  /**
   * Uses the platform default charset, so non-ASCII input can encode differently across JVMs;
   * output is standard Base64 with padding and no line breaks.
   */
  def encodeBase64(s: String): String = Base64.getEncoder.encodeToString(s.getBytes())
  def encodeBase64(ss: Array[Byte]): String = Base64.getEncoder.encodeToString(ss)
  /**
   * Basic decoder: throws IllegalArgumentException on any character outside the Base64 alphabet,
   * line breaks included.
   */
  def decodeBase64(ss: Array[Byte]): Array[Byte] = Base64.getDecoder.decode(ss)

  final case class SignedLicense(license: String, signature: String)

  /**
   * @param name          Username
   * @param lastlogin     Last login date
   * @param blocked       Whether the user is blocked
   * @param active        Whether the user is active
   * @param webserviceuser       Whether the user is a web service user
   * @param userType      Kind of user
   */
  final case class UserData(name: String, lastlogin:Date, blocked: Boolean, active: Boolean, webserviceuser: Boolean, userType: String)

  /**
   * Sealed, so matches over LogLevel get exhaustiveness warnings when a level is added.
   */
  sealed trait LogLevel

  object LogLevel {

    /**
     * An unrecoverable problem occurred, the system cannot continue
     */
    case object Critical extends LogLevel

    /**
     * An error occurred, the user should be informed
     */
    case object Error extends LogLevel

    /**
     * A problem or unexpected situation occurred which is not an error
     */
    case object Warning extends LogLevel

    /**
     * Purely Informational
     */
    case object Info extends LogLevel

  }

  final case class LogMessage(level: LogLevel, message: String)

  /**
   * Messages exchanged with the LicenseServer, both request & response, and its configuration
   */
  object LicenseServerProtocol {

    /**
     * users defaults to None, so a payload built without it carries no user list.
     */
    final case class LicenseServerRequestPayload(subscriptionSecret: String,
      environmentName: String,
      projectID: UUID,
      users: Option[List[UserData]] = None)

    /**
     * Both fields are optional; a response may come without a key, without messages, or with
     * neither.
     */
    final case class LicenseServerResponse(licensekey: Option[LicenseKey], logmessages: Option[List[LogMessage]])

    final case class LicenseServerConfiguration(url: URL,
      runtimeVersion: String,
      licenseModelVersion: String)

  }

  /**
   * Same value as Keys.PublicKey, exposed here beside the test key.
   */
  val CallHomePublicKey: String = PublicKey

  // PGP public key used for test call-home licenses
  val CallHomeTestPublicKey: String =
    """-----BEGIN PGP PUBLIC KEY BLOCK-----
      |
      |mQINBFlweR8BEADfKDzy9xDFnJ7aBS8/WDMTjRV55Lcbhge4nEZD51IYdaS11Aal
      |mL8XE1ax9CKvooaL1hYtOGPyWt0F2DXgJz+Z/L9VTBOYkfrybrChdOyPgaq8pFtD
      |xbfzBHPVJpabT5bqI/SQtHUzp7ANzH42vmorFOMVnRyFEb43FWALRegkp9OqBArF
      |Whn7KclzKSIKKBMl/v7ZXpQCd2ckBVyDjIghq2+heIMdYnfkb9rgkyJgPmSjoRta
      |eRvmZoCCBeMrVT6H7kS0IaxWmwxzdp20RwRb2vlTN7QlmspzF8nMbmQSZ8+7Tyz9
      |ahxc3d0R9VaJ4h6Ivq3NtmYQWDsTEUnGb35brTJxAAwdy7E8NCOCB7N4SJpkvw03
      |idm7hikopP8subvC9Ijn7SwoaiL5Px/+g2RFpSxZXIbj8jmvbdqk1GR0x8QPfRaA
      |C9wYwAV2UykXY0K60tF2mc9HtAHuBdwWmaOFh/t5yvDwdMlxB7W7atb3MI+/Hdnq
      |gguBwRiIivv7pMyOVXBBkCwhg9/s+lOAxZs/pT+Ad39mxnorD64uyKdvx299jmQ3
      |ixmhlyvD/eb+5w3MvPsiVribxtWKQzIkmlAcz++ewPHnexaYCIpW80f2h50mXlIX
      |PdrIxkFM3ZhbQqYOO25qNO3egCGW83AXu6CPZlhaMK3MzXzfG8nw4DHrfwARAQAB
      |tCtNZW5kaXhMaWNlbnNlU2VydmljZSA8bGljZW5zaW5nQG1lbmRpeC5jb20+iQI3
      |BBMBCgAhBQJZcHkfAhsDBQsJCAcDBRUKCQgLBRYCAwEAAh4BAheAAAoJELK6+zp8
      |X/Z1g+UQAM4v/j/SgdEXLzwwR04CLjkV/o8ImHLN882zaBWtKCrHH1nnrDPi+L5/
      |OuTYaJP5ULVdkZH7mJrl4tkN27RiHvafETD3t12JW3RBvGr1m/s+G0UfrD6CiOJI
      |c6X6qamq2OKNyotOsRInRTZhZ4gzpPpQ9sP5UcrqXNvOhxdDxWwYxgc4V2MxUhFj
      |RUXmzbxln1+ReTVWKC9YlOx2K4b8Aqs2HnUUaQgQgwjVeM28hniBJluSYKPIMlPa
      |2MpJXuuMK4D7A3nYm9NgM18aHeRFlJy1rj3YLkcBlTGE53rsAO8twc2EmI2Hzpq7
      |5AmFVLWiN2ZU2r14mpS/9plc1PLzlgAFxmUQ7HEklCg7M7BLRPv657I7IOLn2wqc
      |8xIZx30D1RT+yp3RizK/H9FLF2V4Z2IgFJ5rfzyMzYvAoT2AsB4BKHWADMNsxmZR
      |0rW5oapXoBiH/PmxN3fNooRxu2OgjSSa/6IGNDr57biv6QjjANzBcwdsvJ+e55dV
      |+maZIBhJZwoClvb3y0co6oZSzPhzPTLnGHnxMW4U8N9XGs3NOZlc+AkhK9rhnHJw
      |sdcusVmCnzX63hW9ZoLq0OLH+IOawLuzuqQbVamUH92leLQlkEEkAHsfsfPdDjNQ
      |du5CsN02kQDa+lNgMR0Uz5IE/mmwqBC2L76F9eSW9843Fif4AFfO
      |=nORv
      |-----END PGP PUBLIC KEY BLOCK-----""".stripMargin
}
