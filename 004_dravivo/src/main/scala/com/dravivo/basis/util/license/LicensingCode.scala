/*
 * Defines a closed set of licensing outcomes, each pairing a short code with a readable message.
 * Being sealed, every case lives in this file, so matches on it can be checked for exhaustiveness.
 */
package com.dravivo.basis.util.license

abstract sealed class LicensingCode(val code: String, val msg: String) {
  /**
   * For example, LicenseExpired renders as "[LI004] License expired."
   */
  override def toString(): String = s"[$code] $msg"
}

case object InvalidPGPSignature extends LicensingCode("LI001", "PGP Signature (header) missing in license signature.")

case object ComputedNotValidNoLicenseIdInStore extends LicensingCode("LI002", "Invalid license key. No license id in license store.")

case object HttpTooManyRedirects extends LicensingCode("LI003", "Error during calling home: too many redirects.")

case object LicenseExpired extends LicensingCode("LI004", "License expired.")

case object HttpUnexpectedStatusCode extends LicensingCode("LI005", "Error during calling home: unexpected Http status code returned.")

case object KeyIdMismatch extends LicensingCode("LI006", "Keyid of signature does not match with supplied key.")

case object LicenseKeySignatureVerificationFailed extends LicensingCode("LI007", "License Key signature verification failed.")

/**
 * Codes LI001 through LI008 each appear once here; nothing enforces uniqueness.
 */
case object LicenseIdMismatch extends LicensingCode("LI008", "LicenseId is invalid.")
