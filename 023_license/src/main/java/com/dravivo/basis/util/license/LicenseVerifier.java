/*
 * Checks signed license keys and loads their contents into the shared LicenseUtil. A key is Base64
 * text wrapping a PGP clear-signed JSON document; getLicenseInformationByString decodes it, checks
 * the signature against one public key ring and parses the JSON. Callers try the production ring,
 * then the test ring, then the call-home test ring, and move on only when an attempt throws. A
 * parsed license counts as valid when its LicenseID equals LicenseUtil's hashed license ID; the
 * refresh path then fills LicenseUtil with the license fields and user limitations.
 */
package com.dravivo.basis.util.license;

import com.google.common.collect.Sets;
import com.dravivo.basis.util.license.LicenseUtil.LicenseType;
import com.dravivo.basis.util.license.LicenseUtil.Mode;
import com.dravivo.basis.util.license.LicenseUtil.UserAmountType;
import com.dravivo.basis.util.license.LicenseUtil.UserLimitationType;
import com.dravivo.basis.util.license.callhome.LicenseCallHome;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * Its only state is licenseUtil, which the instance methods read from and write into; the parsing
 * helpers are static.
 */
public final class LicenseVerifier
{
	/**
	 * Armored production key ring, built line by line with a blank line after the header line,
	 * which the armor format requires between headers and the Base64 body; it is parsed again on
	 * every attempt.
	 */
	private static final String PUBLIC_KEY = String.format(
		"%s\n"
		+ "%s\n\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n"
		+ "%s\n",
		"-----BEGIN PGP PUBLIC KEY BLOCK-----",
		"Version: GnuPG v1.4.9 (GNU/Linux)",
		"mQINBE4LEIQBEAC6TWi+/ZMUhJhiEiqG01ye2ku+zjHSHKUiy/BJk4I8gP33sQS2",
		"sGTzpwwBnBSbf8EYPsBu9/YkMcGdMus5wTVGZ5oXpcz0rl2sH6UcnCQlfKu7lTbK",
		"tqTId9zgG30h8cYBPhJYGsz7B7Sz8a6YRWDg106zgRmgxVOiBJ+6VuDUTNrZnQbU",
		"D5ym6yyUtMK5ABTwWKR4IbPwIsEo5/vAI+fOczTAyP/tcniKMxObYU80qEkkWnxj",
		"M5EDBfs4eahKIWrytaTh6/glN+KueRXayBM8ho3p7P9FgIQWxcbBfYTcnty2s8g7",
		"42Ok80BBE1sHxww1WIllnvsmLLiqbWUyS8rDbj45j/JAseHNFFcrSkX3X9DBVNLK",
		"BQtHIlWkMEK3jy/w67F2kjURLd5RcTZVQR4/JvBQe4TZpD2OuQcHDuIuVBXrKX1J",
		"itkzCZc7Cmyb005xHz+fYCd5fiFMGL0+e5hhYrEBLTt9kQvzGVfYU1IeOEPZB7BR",
		"qNZju9b1FIkvWlddCvtBHrAwc1/zhGDRnazUAgoeMtJYnM4Jg3kPQRA9gGNiguRe",
		"2tMrRzyjg6V4wxiZzL4n0Rtzlu/UBDJVsWM53Yea0qGQhXnz6rxW6/uYKWPrWl4d",
		"VYPSoXWmUu8BLcP57PXcl64rBq0U2iDrq29MJeduHZ/tO+WqVQAkAr7LTQARAQAB",
		"tDFNZW5kaXggTGljZW5zZSBTaWduaW5nIEtleSA8bGljZW5zaW5nQG1lbmRpeC5j",
		"b20+iQI2BBMBAgAgBQJOCxCEAhsDBgsJCAcDAgQVAggDBBYCAwECHgECF4AACgkQ",
		"mOHMw57A1GUs/w//ZpPNC/GIHHquLYwR3PG7A9mcRxfmqr6pH+D1xBwiqStTI+O7",
		"myJJnQFdGGZ2psYGwZARNEbSRBRasRIvihgF3nM62On0d++AzZfkvQ5ZAnlLgUd+",
		"BuXyYQgQzBqrVs3WEdf0r7Uo8CHnn/Lasetp8qovS/lT2WjupQdXH1MPsHju3LPY",
		"gsEHXgDtumtsaAcMsUK8LSOn5pB0Ctgyy8yDAuUNItH6nZru5/GIK+Ax0eMoBaMH",
		"3OKSo72u9Ktn1Vp4SGVxmK2mjY7Alt/O5JFGJYMzetH6KGAApXwVfZDwHcKGH/YW",
		"sgymlGLS21twO849ilP4NSgPe5BFaYlqepCS+yFaHVqAdsAPnwV9VH8WW5lNdNCe",
		"H52qNnxsDACUh4x3LU7NmfD1axogdJzdJq4d/7tWeh6zYhShBFXRk2tGrIycXbWj",
		"ZunVjeBhFdRLmmMmQGwmW3PodTVNiuWFPwf4PA3yy082fKODjrerVHOUZExlfR4I",
		"B9ShIT/G7ItPBkEh10JE79pwRuNJSJozhbUVgu9dyRKyA/M2XozhekiAMGNMI3FV",
		"WUAK6VLLNgx6h53sxsBfUE7pA8+A4am3w5yO/oEUx7haEtkiMcJtZyYLvLudUQoL",
		"A6sC4RHCItU39H2PVQsCFKz+NtMfRFpn1TXgKJZ71TSVWpLFFPhX7dsk7eM=",
		"=zGjD",
		"-----END PGP PUBLIC KEY BLOCK-----");
	
	/**
	 * Test key ring in the same layout; a license that verifies only with it switches LicenseUtil
	 * into license test mode, and the refresh path does not set the verified flag for it.
	 */
	private static final String TEST_PUBLIC_KEY = String.format(
	"%s\n"
	+ "%s\n\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n"
	+ "%s\n",
	"-----BEGIN PGP PUBLIC KEY BLOCK-----",
	"Version: GnuPG v1.4.9 (GNU/Linux)",
	"mQINBE5XjFkBEADi3LiB4VMRjXPXnB3mSkCEbvHt4szxwzx/SA+G/oqxTlypPz8j",
	"/oad0sAJ9bksS9f2Z3L+NHeC/EahmA9YOoD4kQzEwaUbkwErx8F2SuKk0mSIO2Vi",
	"Lik/7JD+QF673tyVr6mXONnt1enALLeGih5lbkd2TRuvXkQHRsQNpZqYk6CxPnan",
	"gipqZUoqlgI7+wmPVLEICxOIalxURp1sN6gLjAbhEC/4nviZMdbfo1aRjoMYjuzp",
	"HzK7N07UVhLu53nB5BseutwTtbP3Hfaw7HpccPBD3d9QcVj1djxcITJAxPSxgXLF",
	"zl767m8UrdoAOI+6Sctl9q5p61N43YfeexJYj0eKFl5+nkL5Z/LaBhGsWnF5ppi7",
	"ZCZtjzxK/SM5MkkFk0BGpQR5ZOBBPyckZLVjD8wIpw3zHYkc8Lk5bcDMU9VqmdPc",
	"fveYbGtlbSpFXUGGsAvW9xJrzpgtYgdpQyLf9kJ71sTX7k0BanMxyeX3BNh7szI6",
	"JUkbWs7xvPfrVjNx3PZ5/IlWdfqL/Me7wxpH3qaqjnXgYARkZ7v2b8MKvPnKwTs5",
	"ya8UQ5JWOwUSJocFKKf30dx/7VP+ThDkl9xJqOpndcTaO2sW5KnUvyaVsXNf69qU",
	"jIgL9/UoU3T0ADVv6qGf+m1AAH49sW6KfwRijrgKikoOLWD6AVNx27/BpwARAQAB",
	"tDZNZW5kaXggVEVTVCBMaWNlbnNlIFNpZ25pbmcgS2V5IDxsaWNlbnNpbmdAbWVu",
	"ZGl4LmNvbT6JAjYEEwECACAFAk5XjFkCGwMGCwkIBwMCBBUCCAMEFgIDAQIeAQIX",
	"gAAKCRC5jXJtkuJ/uTn5D/90KLHrHGmZu+mbvmoIl5R6Z5paZcv/03zLyJ9QvCYh",
	"+Ijtheew5gV2HwwnlCyLl5JphsgUvyItqK9n+i+La8IwlmxmKV7PBryRitOF2QwL",
	"0uPc5qA63hAhLtQ0/+ID38ElaEHWijorNCOY56bkoESmTfXplBjOKtotRUuOdFUy",
	"/BsfqZo0WlTpuGrYrA0OdAjzFDKjIAfYDCVrePUPGnE8q9wsY6RmxFBEX1LP15x0",
	"gkpl6l1K9vpLpypDy/Nf/JDFfqTY31snwnjsX6nF8d5McG/pZaC09J44uh3DIhkz",
	"PM+nZNC6oFyBo9OrfoKh6Ol2RNspUi7SfFBThuvHV76rUYEhpB4D3d5A7yKMqQqm",
	"3Cc4QE91di8nnaNyrexLjTGA7uNZbAMq70pK5VuDtyxnEV3GeiwrPp5L/nlVgvBA",
	"P3T5on5xNm1Bl84xZ0xXm+0iFMyZADEegkOevIpPQtW6f8O179f1/HSQEacYtoIW",
	"xvUqN3wdSxkmQOJyG2duaOjVQ1636WRyxeY3qpUJ5JM1MG0M14488jPlGo/NUfdN",
	"oOWtcDoDisJF8sUsSUNyzGSI1J7ZlCh7r3oIkc7Lib9MTsKq99ZRp/j5a2cKM9Yn",
	"w8KijutoN4m7DIk7MVFscHG46iKRwgolP2xxXM6IlPNUZBTBxWveOGKXPXksnJQ3",
	"ag==",
	"=YrVw",
	"-----END PGP PUBLIC KEY BLOCK-----");


	static {
		// Registers the BouncyCastle provider once per class load, so Security.getProvider("BC")
		// finds it when a signature is set up in getLicenseInformationByString.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Shared license state: it supplies the stored key and the hashed ID, and it receives every
	 * refresh.
	 */
	private final LicenseUtil licenseUtil;
	
	public LicenseVerifier(LicenseUtil licenseUtil)
	{
		this.licenseUtil = licenseUtil;
	}
	
	/**
	 * Verify if the license key is valid
	 */
	public boolean verify(ILogNode node, String licenseKey) throws LicenseVerificationException {
		
		// Any failure, such as all three rings rejecting the key or a missing LicenseID, is logged
		// and rethrown as LicenseVerificationException.
		try {
			JSONObject licenseInformation = getLicenseInformation(licenseKey);
			// Null comes back only for a blank key.
			if (licenseInformation == null)
				return false;
			// Checks only the LicenseID match; unlike the refresh path, it writes nothing into
			// licenseUtil.
			return verify(licenseInformation);
		} catch (Exception e) {
			String message = "Error processing license key. Please check if you have submitted the full Dravivo "
					+ "license key. " + e.getMessage();
			node.warn(message);
			throw new LicenseVerificationException(message);
		}
	}
	
	/**
	 * Iterate over all known public keys and use the first that results in a successful license parse
	 */
	private static JSONObject getLicenseInformation(String licenseKey) throws LicenseVerificationException
	{
		// Null, empty and whitespace-only keys return null instead of throwing, and the public
		// verify turns that into false.
		if (StringUtils.isBlank(licenseKey))
		{
			return null;
		}

		// Each nested attempt runs only if the one before it threw; the earlier exceptions are
		// dropped.
		try
		{
			// First trial: Try to fetch the license information with the normal public key.
			return getLicenseInformationByString(licenseKey, PUBLIC_KEY);
		}
		catch (Exception e)
		{ // Step 1 failed
			try
			{
				// Second trial: Try to fetch the license information using the test public key, as the request might have used
				// a test private key.
				return getLicenseInformationByString(licenseKey, TEST_PUBLIC_KEY);
			}
			catch (Exception e2)
			{ // Step 2 failed
				try
				{
					// Third trial: Try to fetch the call home test public key, as the request might have used a test
					// private key.
					return getLicenseInformationByString(licenseKey, LicenseCallHome.CALL_HOME_TEST_PUBLIC_KEY());
				}
				catch (Exception e3)
				{ // Step 3/final failed. Complain about this.
					throw new LicenseVerificationException("Couldn't get license information");
				}
			}
		}
	}

	/**
	 *
	 * Take a license key and a public key as arguments and return the content of the license if it is successfully parsed
	 * using the public key
	 */
	private static JSONObject getLicenseInformationByString(String licenseKey, String publicKey) throws LicenseVerificationException
	{
		String licenseString;
		try
		{
			// The decoded bytes become a String through the platform default charset and are then
			// encoded back to UTF-8 for the armored stream.
			byte[] decode64 = Base64.decodeBase64(licenseKey.getBytes("UTF-8"));
			licenseString = new String(decode64);
			// One stream serves both reads: the clear-text body must be drained first, which
			// leaves the stream at the signature block that the object factory reads next.
			ArmoredInputStream in = new ArmoredInputStream(new ByteArrayInputStream(licenseString.getBytes("UTF-8")));
			byte[] bdata = getClearTextBytes(in);
			// JSON text of the license, parsed only after the signature checks out.
			String sdata = new String(bdata);

			// Malformed key text in publicKey surfaces as IOException or PGPException and is
			// mapped by the catches below.
			BcPGPPublicKeyRingCollection pgpPub = new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKey.getBytes("UTF-8"))));

			PGPObjectFactory objFac = new BcPGPObjectFactory(in);

			Object nextObject = objFac.nextObject();
			// A first object that is not a signature list raises ClassCastException, which none of
			// the catches here handle, so it reaches the caller's catch of Exception like any
			// other failure.
			PGPSignatureList sigList =(PGPSignatureList) nextObject;
			if (sigList == null) throw new LicenseVerificationException("Key verification failed (10010). The key is not in a valid format.");
				
			// Only the first signature in the list is checked.
			PGPSignature sig = sigList.get(0);
			// Looks the signer up by key ID in this ring; a license signed with another ring's key
			// yields null here, and the resulting exception lets the caller try the next ring.
			PGPPublicKey key = pgpPub.getPublicKey(sig.getKeyID());

			if(key == null)
			{
				throw new LicenseVerificationException("Key verification failed (10020)");
			}
			
			// Binds the signature to the registered provider and the found key; this must happen
			// before any data is fed in.
			sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(Security.getProvider("BC")), key);
			// The signature is checked over the drained clear-text bytes exactly as they were
			// read.
			sig.update(bdata);

			if (!sig.verify())
			{
				throw new LicenseVerificationException("Key verification failed (10030)");
			}

			// A body that is not a JSON object makes the constructor throw JSONException, which is
			// unchecked and propagates to the caller.
			return new JSONObject(sdata);
		}
		catch (UnsupportedEncodingException e1)
		{
			throw new LicenseVerificationException("Key verification failed (10040)", e1);
		}
		catch (IOException e)
		{
			throw new LicenseVerificationException("Key verification failed (10050)", e);
		}
		catch(PGPException e2){
			throw new LicenseVerificationException("Key verification failed (10060 | 10070 | 10080)", e2);
		}
	}

	/**
	 * Runs the same three-ring fallback on the key stored in licenseUtil and returns null when
	 * that key is blank.
	 */
	public JSONObject getLicenseInformation() throws LicenseVerificationException
	{
		return getLicenseInformation(licenseUtil.getLicenseKey());
	}
	
	/**
	 * Verify the license key and load licence information
	 */
	public boolean verifyAndRefreshLicenseInformation(ILogNode node, String licenseKey)
	{
		try
		{ // First try with the regular public key
			// A false from a ring that did verify (blank key or ID mismatch) is returned at once,
			// without trying the other rings.
			return verifyAndRefreshLicenseInformation(node, PUBLIC_KEY, licenseKey, false);
		}
		catch (Exception e)
		{ // Regular request: Verification failed.
			try
			{
				// Second try with the test public key; on success switch to license test mode.
				final boolean verificationSuccessful = verifyAndRefreshLicenseInformation(node, TEST_PUBLIC_KEY, licenseKey, true);
				// Test mode is set only after the refresh has fully completed with the test ring.
				if (verificationSuccessful)
				{
					licenseUtil.setInLicenseTestMode(true);
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (Exception e1)
			{ // Regular and test public key request failed. Last try: try and match key against the call home public key.
				try
				{
					// This passes inTestMode false, so unlike the test ring a call-home match also
					// sets the verified flag before test mode is switched on.
					final boolean callHomeVerificationSuccessful = verifyAndRefreshLicenseInformation(node, LicenseCallHome.CALL_HOME_TEST_PUBLIC_KEY(), licenseKey, false);
					if (callHomeVerificationSuccessful) 
					{
						licenseUtil.setInLicenseTestMode(true);
						return true;
					} 
					else 
					{
						return false;
					}
				}
				catch (Exception e5)
				{
					// When all three rings fail, the result is a warning and false, and the
					// warning carries only the last exception's message.
					node.warn("Error processing license key. Please check if you have submitted the full Dravivo license key. " + e5.getMessage());
					return false;
				}
			}
		}
	}

	/**
	 * Order per attempt: wipe the old entries, verify the signature and the ID, set the verified
	 * flag unless in test mode, then copy the fields into licenseUtil.
	 */
	private boolean verifyAndRefreshLicenseInformation(ILogNode node, String publicKey, String licenseKey, boolean inTestMode) throws LicenseVerificationException 
	{
		// clean all previous license information
		licenseUtil.clearLicenseInformation();

		// This check comes after the clearing, so a blank key still wipes what was loaded before.
		if (StringUtils.isBlank(licenseKey)) {
			return false;
		}
		// Throws on any signature problem, which the public overload treats as the cue to try the
		// next ring.
		JSONObject licenseInformation = getLicenseInformationByString(licenseKey, publicKey);
		if (!verify(licenseInformation))
			return false;

		if (!inTestMode)
			licenseUtil.setVerified(true);

		// Unknown enum strings here throw DravivoRuntimeException after the verified flag may
		// already be set.
		readLicenseInformation(node, licenseInformation);

		return true;
	}

	private boolean verify(JSONObject licenseInformation) throws LicenseVerificationException
	{
		// Valid only when the license's LicenseID equals licenseUtil's hashed ID exactly, case
		// included; a missing LicenseID throws JSONException.
		String md5ID = licenseUtil.getHashedLicenseID();
		String ID = licenseInformation.getString("LicenseID");
		return md5ID.equals(ID);
	}
	
	/**
	 * Returns the clear-text part of the armored license
	 */
	private static byte[] getClearTextBytes(ArmoredInputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int ch;
		// Reads byte by byte until the stream ends or leaves the clear-text section; the read
		// happens before isClearText is checked, so the byte read at the boundary is not written.
		while ((ch = in.read()) >= 0 && in.isClearText())
		{
			out.write(ch);
		}
		return out.toByteArray();
	}

	/**
	 * Transfer license information to LicenseUtil
	 */
	private void readLicenseInformation(ILogNode node, JSONObject licenseInformation) throws JSONException
	{
		// Limitations are appended in array order; an empty array adds none, and a missing key
		// throws JSONException.
		JSONArray array = licenseInformation.getJSONArray("UserLimitations");
		for (int i = 0; i < array.length(); i++)
			processUserLimitation(array, i);

		String company = licenseInformation.getString("Company");
		String licenseTypeString = licenseInformation.getString("LicenseType");
		boolean separateAnonymousUsers = licenseInformation.getBoolean("SeparateAnonymousUsers");
		LicenseType licenseType = getLicenseType(licenseTypeString);
		// Stays null for perpetual licenses, which then get no ExpirationDate entry and log the
		// date as 'null'.
		Date expirationDate = null;
		if (!LicenseType.PERPETUAL.equals(licenseType))
			expirationDate = new Date(licenseInformation.getLong("ExpirationDate"));
		String runtimeModeString = licenseInformation.getString("RuntimeMode");
		licenseUtil.addLicenseInfoEntry("Company", company);
		licenseUtil.addLicenseInfoEntry("LicenseType", licenseType);
		licenseUtil.addLicenseInfoEntry("SeparateAnonymousUsers", separateAnonymousUsers);
		if (!LicenseType.PERPETUAL.equals(licenseType))
			licenseUtil.addLicenseInfoEntry("ExpirationDate", expirationDate);
		// The mode string must match exactly: "Acceptance" gives ACCEPTANCE, while "acceptance"
		// throws.
		licenseUtil.addLicenseInfoEntry("RuntimeMode", getMode(runtimeModeString));
		// Optional field; duplicates collapse in the set, so ["A","B","A"] is stored as {A, B}.
		if (licenseInformation.has("Components")) {
			HashSet<String> components = new HashSet<>((List) licenseInformation.getJSONArray("Components").toList());
			licenseUtil.addLicenseInfoEntry("Components", components);
		}
		LogLevel level = LogLevel.INFO;
		node.log(level, "Project company name is '" + company + "'");
		node.log(level, "License expiration date is '" + expirationDate + "'");
		// Logs the raw string rather than the mapped enum.
		node.log(level, "License type is: '" + licenseTypeString + "'");
	}

	/**
	 * Process UserLimitation and append it to a List
	 */
	private void processUserLimitation(JSONArray array, int i) throws JSONException
	{
		JSONObject limitationInfo = array.getJSONObject(i);
		String limitationTypeString = limitationInfo.getString("LimitationType");
		String userAmountTypeString = limitationInfo.getString("AmountType");
		UserLimitationType limitationType = getUserLimitationType(limitationTypeString);
		UserAmountType userAmountType = getAmountType(userAmountTypeString);
		UserLimitation limitation = null;
		// Only Specified reads a count:
		// {"LimitationType":"Concurrent","AmountType":"Specified","NumberOfAllowedUsers":50} gives
		// UserLimitation(CONCURRENT, SPECIFIED, 50), while Unlimited ignores NumberOfAllowedUsers.
		if (userAmountType == UserAmountType.SPECIFIED)
		{
			int userCount = limitationInfo.getInt("NumberOfAllowedUsers");
			limitation = new UserLimitation(limitationType, userAmountType, userCount);
		}
		else
			limitation = new UserLimitation(limitationType, userAmountType);
		// Appends to the list LicenseUtil hands out and stores it back under UserLimitations after
		// each element.
		List<UserLimitation> limitationList = licenseUtil.getUserLimitations();
		limitationList.add(limitation);
		licenseUtil.addLicenseInfoEntry("UserLimitations", limitationList);
	}

	/**
	 * Matching is exact and case-sensitive. An unknown value throws an unchecked
	 * DravivoRuntimeException, which the public callers' catch of Exception turns into a failed
	 * attempt.
	 */
	private static UserLimitationType getUserLimitationType(String limitationTypeString)
	{
		if (limitationTypeString.equals("Named"))
			return UserLimitationType.NAMED;
		else if (limitationTypeString.equals("Concurrent"))
			return UserLimitationType.CONCURRENT;
		else if (limitationTypeString.equals("ConcurrentAnonymous"))
			return UserLimitationType.CONCURRENT_ANONYMOUS;
		
		throw new DravivoRuntimeException("Unknown user limitation type '" + limitationTypeString + "'");
	}

	/**
	 * Uses the same exact-match rule as getUserLimitationType; only "Specified" leads to
	 * NumberOfAllowedUsers being read.
	 */
	private static UserAmountType getAmountType(String amountTypeString)
	{
		if (amountTypeString.equals("Specified"))
			return UserAmountType.SPECIFIED;
		else if (amountTypeString.equals("Unlimited"))
			return UserAmountType.UNLIMITED;
		
		throw new DravivoRuntimeException("Unknown amount type '" + amountTypeString + "'");
	}

	/**
	 * Only PERPETUAL makes readLicenseInformation skip the expiration date.
	 */
	private static LicenseType getLicenseType(String licenseTypeString)
	{
		if (licenseTypeString.equals("Subscription"))
			return LicenseType.SUBSCRIPTION;
		else if (licenseTypeString.equals("Perpetual"))
			return LicenseType.PERPETUAL;
		
		throw new DravivoRuntimeException("Unknown license type '" + licenseTypeString + "'");
	}

	/**
	 * Unknown or differently cased mode strings throw, which ends the current refresh attempt.
	 */
	private static Mode getMode(String modeString)
	{
		if (modeString.equals("Testing"))
			return Mode.TESTING;
		else if (modeString.equals("Acceptance"))
			return Mode.ACCEPTANCE;
		else if (modeString.equals("Production"))
			return Mode.PRODUCTION;
		
		throw new DravivoRuntimeException("Unknown mode '" + modeString + "'");
	}
}
