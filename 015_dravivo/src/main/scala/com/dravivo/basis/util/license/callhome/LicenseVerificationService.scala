/*
 * Turns a Base64 license key into a verified LicenseConfiguration. The key decodes to JSON holding
 * a Base64 license and a Base64 armored OpenPGP signature. verifySignature checks them against one
 * public key and returns the license text, which getLicenseConfiguration parses. verifyLicenseKey
 * tries the production key, then the test key, then requires the license ID to match the reference
 * ID, returning every error as a Failure.
 */
package com.dravivo.basis.util.license.callhome

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.Base64

import com.dravivo.basis.util.license._
import com.dravivo.basis.util.license.callhome.LicenseServerProtocol.{LicenseKey, SignedLicense}
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.openpgp._
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.{JcaKeyFingerprintCalculator, JcaPGPContentVerifierBuilderProvider}
import spray.json._

import scala.util.{Failure, Success, Try}

object LicenseVerificationService {

  import JsonSupport._

  def verifyLicenseKey(licenseKey: LicenseKey, referenceLicenseID: String): Try[LicenseConfiguration] = {
    Try {
      val bytes = licenseKey.getBytes(StandardCharsets.UTF_8)
      val decoded = Base64.getDecoder.decode(bytes)
      val jsValue = JsonParser(ParserInput(decoded))
      jsValue.convertTo[SignedLicense]
    } flatMap { signedLicense =>
      verifySignature(signedLicense, Keys.PublicKey).map { license =>
        getLicenseConfiguration(license, isTest = false)
      } recoverWith {
        // Any failure with the production key falls back to the test key
        case _ =>
          verifySignature(signedLicense, Keys.TestPublicKey).map { license =>
            getLicenseConfiguration(license, isTest = true)
          }
      }
    } flatMap { lc =>
      if (lc.license.LicenseID == referenceLicenseID) Success(lc)
      else Failure(
        new LicenseVerificationExceptionWithCode(LicenseIdMismatch)
          .addExtra("LicenseId from key", lc.license.LicenseID)
          .addExtra("Reference LicenseId", referenceLicenseID)
      )
    }
  }

  /**
   * Decodes both fields, takes the first signature from the armored stream, finds the signing key
   * by key ID in the given key ring and returns the license text only if the signature verifies; a
   * failed step skips the later ones.
   */
  private def verifySignature(signedLicense: SignedLicense, publicKeyString: String): Try[String] = {
    Try {
      val license = Base64.getDecoder.decode(signedLicense.license.getBytes(StandardCharsets.UTF_8))
      val signature = Base64.getDecoder.decode(signedLicense.signature.getBytes(StandardCharsets.UTF_8))
      val publicKey = publicKeyString.getBytes(StandardCharsets.UTF_8)

      // An armored input stream is a file containing a Base64 license signature,
      // raw signatures are binary files containing data in "OpenPGP format" as specified in RFC 4880
      val armoredInputStream = new ArmoredInputStream(new ByteArrayInputStream(signature))

      // Get the object behind the input stream, in this case a signature list
      // In OpenPGP, multiple signatures can be combined to a signature list
      val pgpSignatureList = Option(new JcaPGPObjectFactory(armoredInputStream).nextObject())

      // List of signatures --> First signature
      val pgpSignature = pgpSignatureList collect {
        // A null object, a non-list object or an empty list all become None, giving
        // InvalidPGPSignature.
        case list: PGPSignatureList if !list.isEmpty => list.get(0)
      }

      val maybePgpSignature = pgpSignature.fold[Try[PGPSignature]] {
        Failure(
          new LicenseVerificationExceptionWithCode(InvalidPGPSignature)
            .addExtra("(base64 encoded) license signature", signedLicense.signature)
        )
      } { sig => Success(sig) }

      // Get key ID
      val maybeKeyId = maybePgpSignature map { sig => sig.getKeyID }

      val maybePgpPublicKey = maybeKeyId flatMap { id =>
        // getPublicKey returns null when the ring has no key with the signature's ID, which
        // becomes KeyIdMismatch.
        Option(
          new PGPPublicKeyRingCollection(
            PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKey)),
            new JcaKeyFingerprintCalculator()
          ).getPublicKey(id)
        ).fold[Try[PGPPublicKey]] {
          Failure(new LicenseVerificationExceptionWithCode(KeyIdMismatch))
        } { key => Success(key) }
      }

      val maybeLicense = maybePgpSignature flatMap { sig =>
        maybePgpPublicKey map { pgpPublicKey =>
          // init must precede update and verify; the signature is checked over the exact decoded
          // license bytes.
          sig.init(new JcaPGPContentVerifierBuilderProvider(), pgpPublicKey)
          sig.update(license)
          if (sig.verify()) {
            new String(license)
          } else throw new LicenseVerificationExceptionWithCode(LicenseKeySignatureVerificationFailed)
        }
      }

      // get rethrows the first Failure inside the outer Try.
      maybeLicense.get
    }
  }

  private def getLicenseConfiguration(licenseString: String, isTest: Boolean) = {
    val license = JsonParser(ParserInput(licenseString)).convertTo[License]
    // Example: a license with LicenseType PERPETUAL and an ExpirationDate comes out with
    // ExpirationDate None; any other type keeps its date.
    val expirationDate = license.ExpirationDate.filter(_ => !license.LicenseType.contains(LicenseEnums.LicenseType.PERPETUAL))
    // The second argument is true only when the production key verified the license.
    LicenseConfiguration(license.copy(ExpirationDate = expirationDate), !isTest)
  }
}
