/*
 * Checks PGP clear-signed license keys and turns their signed JSON into a LicenseConfiguration. A
 * key is Base64-decoded, and its clear text is verified against a public key ring, first with
 * trailing whitespace stripped and then unchanged; the verified text is then parsed as JSON. The
 * public entry points try the production key from Keys first and fall back to the built-in test
 * key when that attempt throws. A license counts as valid only when its LicenseID matches the one
 * held by PredefinedLicenseService. The refresh path then reads the JSON into a configuration and
 * hands it to that service, or clears the service's license information on failure.
 */
package com.dravivo.basis.util.license.legacy;

import com.google.common.collect.Sets;
import com.dravivo.basis.util.license.Keys;
import com.dravivo.basis.util.license.LicenseConfiguration;
import com.dravivo.basis.util.license.LicenseEnums.LicenseType;
import com.dravivo.basis.util.license.LicenseEnums.Mode;
import com.dravivo.basis.util.license.LicenseEnums.UserAmountType;
import com.dravivo.basis.util.license.LicenseEnums.UserLimitationType;
import com.dravivo.basis.util.license.LicenseVerificationException;
import com.dravivo.basis.util.license.UserLimitation;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * Class responsible for verifying the license signature
 */
public final class LicenseVerifier {

    /**
     * Armored key ring text supplied by Keys, tried first by the verification paths.
     */
    private static final String PUBLIC_KEY;
    private static final String TEST_PUBLIC_KEY;

    static {
        PUBLIC_KEY = Keys.PublicKey();
        // The test key ring is joined line by line; the empty line after the header line separates
        // the armor headers from the key body, as the armor format requires. It is used only after
        // an attempt with the production key has thrown.
        TEST_PUBLIC_KEY =
                String.format("%s\n%s\n\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n",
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
    }

    /**
     * A single provider instance, shared by all verifications and passed directly to the content
     * verifier builder instead of being looked up by name.
     */
    private static final BouncyCastleProvider bcprovider = new BouncyCastleProvider();

    private final PredefinedLicenseService predefinedLicenseService;

    public LicenseVerifier(PredefinedLicenseService predefinedLicenseService) {
        this.predefinedLicenseService = predefinedLicenseService;
    }

    /**
     * Returns false for a blank key, and true or false by LicenseID match for a signed one. Any
     * failure, including a missing LicenseID or a signature that fails under both keys, is logged
     * as a warning and rethrown as LicenseVerificationException with the cause's message appended.
     */
    public boolean verify(ILogNode logger, String licenseKey) throws LicenseVerificationException {
        try {
            JSONObject object = getLicenseInformation(licenseKey);
            if (object == null) {
                return false;
            }
            return verify(object);
        } catch (Exception e) {
            String msg = "Error processing license key. Please check if you have submitted the full Dravivo license key. " + e.getMessage();
            logger.warn(msg);
            throw new LicenseVerificationException(msg);
        }
    }

    private boolean verify(JSONObject licenseInformation) throws LicenseVerificationException {
        // getString throws JSONException when LicenseID is absent, so a signed license without one
        // fails instead of returning false.
        return predefinedLicenseService.getLicenseId().equals(licenseInformation.getString("LicenseID"));
    }

    public JSONObject getLicenseInformation()
            throws LicenseVerificationException {
        // Uses the stored key, so a blank stored key yields null rather than an exception.
        return getLicenseInformation(predefinedLicenseService.getLicenseKey());
    }

    private static JSONObject getLicenseInformation(String licenseKey)
        throws LicenseVerificationException
    {
        // A null, empty or whitespace-only key gives null without any verification.
        if(StringUtils.isBlank(licenseKey)) {
            return null;
        }
        try {
            // The production attempt's exception is discarded; if the test key also fails, the
            // caller sees only the generic message below.
            return getLicenseInformationByString(licenseKey, PUBLIC_KEY);
        }
        catch (Exception e) {
            // Could not verify with the real key data, try the test key.
            try {
                return getLicenseInformationByString(licenseKey, TEST_PUBLIC_KEY);
            }
            catch (Exception e2) {
                // Thrown without a cause, so neither attempt's details reach the caller.
                throw new LicenseVerificationException("Couldn't get license information");
            }
        }
    }

    /**
     * Verifies the clear-signed content against the given public keys, after
     * applying preProcess to the signed bytes. Returns the clear text if the
     * signature is valid, otherwise an empty result.
     */
    private static Optional<String> getVerifiedText(
        final String keys,
        final byte[] signedContent,
        Function<byte[], byte[]> preProcess
    ) throws IOException, LicenseVerificationException, PGPException
    {
        // The armored key text is unwrapped by getDecoderStream before being parsed into key
        // rings, so only keys in this ring can match the signature's key ID.
        PGPPublicKeyRingCollection pgpKeyRings = new BcPGPPublicKeyRingCollection(
            PGPUtil.getDecoderStream(new ByteArrayInputStream(keys
                .getBytes(StandardCharsets.UTF_8)))
        );

        ArmoredInputStream ais = new ArmoredInputStream(
            new ByteArrayInputStream(signedContent));

        // Must run before the object factory is built on the same stream: it consumes the clear
        // text first and leaves the stream at the signature block.
        byte[] byteContent = getClearTextBytes(ais);

        PGPObjectFactory pgpObjFact = new BcPGPObjectFactory(ais);
        PGPSignatureList pgpSignIterator = (PGPSignatureList) pgpObjFact
            .nextObject();

        // nextObject returns null when no object follows the clear text, so a message without a
        // signature block is rejected here.
        if (pgpSignIterator == null) {
            throw new LicenseVerificationException(
                "Key verification failed (10010). The key is not in a valid format.");
        }
        // Only the first signature in the list is checked.
        PGPSignature signature = pgpSignIterator.get(0);

        PGPPublicKey key = pgpKeyRings.getPublicKey(signature.getKeyID());
        // An unknown key ID throws instead of returning empty, so the identity attempt in
        // getLicenseInformationByString is skipped and the caller's fallback to the other key ring
        // takes over.
        if (key == null) {
            throw new LicenseVerificationException(
                "Key verification failed (10020)");
        }
        signature.init(
            new JcaPGPContentVerifierBuilderProvider().setProvider(bcprovider),
            key);

        // The signature covers the preprocessed bytes, but the text returned below comes from the
        // untouched clear text, so stripping whitespace never changes what is parsed as JSON.
        byte[] transformedBytes = preProcess.apply(byteContent);

        signature.update(transformedBytes);

        // new String without a charset decodes with the platform default.
        String signedLicenseInformation = new String(byteContent);
        if (signature.verify()) {
            return Optional.of(signedLicenseInformation);
        }
        return Optional.empty();
    }

    private static JSONObject getLicenseInformationByString(
        String licenseKey,
        String keys
    )
        throws LicenseVerificationException
    {
        try {
            // The license key is Base64 text wrapping the armored clear-signed message.
            byte[] signedContent =
                Base64.decodeBase64(licenseKey.getBytes(StandardCharsets.UTF_8));

            // Tries the stripped form first. Each call re-parses the keys and the content from
            // scratch, so the second attempt starts with a fresh signature object.
            Optional<String> verifiedLicense = getVerifiedText(
                keys,
                signedContent,
                LicenseVerifier::stripTrailingWhitespace
            );

            // Verified text that isn't valid JSON throws JSONException, which isn't caught here
            // and reaches the caller's fallback.
            if (verifiedLicense.isPresent())
                return new JSONObject(verifiedLicense.get());

            // Falls back to verifying the bytes exactly as they appear in the clear text.
            verifiedLicense = getVerifiedText(
                keys,
                signedContent,
                Function.identity()
            );

            if (verifiedLicense.isPresent())
                return new JSONObject(verifiedLicense.get());

            // Reached when neither variant matched the signature.
            throw new LicenseVerificationException(
                "Key verification failed (10030)");
        } catch (IOException e) {
            throw new LicenseVerificationException(
                "Key verification failed (10050)", e);
        } catch (PGPException e) {
            throw new LicenseVerificationException(
                "Key verification failed (10060 | 10070 | 10080)", e);
        }
    }

    /**
     * Strip all trailing whitespace from the content
     */
    private static byte[] stripTrailingWhitespace(byte[] byteContent) {
        // Scans back from the last byte to the last one that isn't a space, CR, LF or tab, and
        // returns a copy ending there; e.g. {'a','b',' ','\n'} stops at i=1 and returns {'a','b'}.
        for(int i = byteContent.length - 1; i > 0; i--) {
            if(
                byteContent[i] != ' '
                && byteContent[i] != '\r'
                && byteContent[i] != '\n'
                && byteContent[i] != '\t'
            ) {
                return Arrays.copyOf(byteContent, i + 1);
            }
        }
        return byteContent;
    }

    /**
     * Verifies the license key and, if it is valid, configures the license
     * mode from its information.
     */
    public boolean verifyAndRefreshLicenseInformation(ILogNode logger, String licenseKey) {
        // Tries the real key first with isTestMode false; any exception, including a failed
        // signature, falls through to the test key with isTestMode true. A correctly signed key
        // whose LicenseID doesn't match returns false without trying the test key, because that
        // path throws nothing.
        try {
            return verifyAndRefreshLicenseInformation(logger, PUBLIC_KEY, licenseKey, false);
        } catch (Exception ex) {
            // Could not verify with the real key data, try the test key.
            try {
                return verifyAndRefreshLicenseInformation(logger, TEST_PUBLIC_KEY, licenseKey, true);
            } catch (Exception ex2) {
                // Clears any previously configured license, so a failed refresh leaves no earlier
                // configuration in place.
                predefinedLicenseService.clearLicenseInformation();
                logger.warn("Error processing license key. Please check if you have submitted the full Dravivo license key. " + ex2.getMessage());
                return false;
            }
        }
    }

    private boolean verifyAndRefreshLicenseInformation(ILogNode logger, String keys, String licenseKey, boolean isTestMode) throws LicenseVerificationException {
        // A blank key skips verification and goes straight to clearing.
        if (!StringUtils.isBlank(licenseKey)) {
            JSONObject licenseInformation = getLicenseInformationByString(licenseKey, keys);
            // Only a matching LicenseID leads to reading and installing the configuration; a
            // mismatch clears the stored information.
            if (verify(licenseInformation)) {
                LicenseConfiguration configuration = readLicenseInformation(logger, licenseInformation, isTestMode);
                predefinedLicenseService.configureLicenseMode(configuration);
                return true;
            }
        }

        predefinedLicenseService.clearLicenseInformation();
        return false;
    }

    /**
     * Reads the clear text part of an armored, clear-signed message.
     */
    private static byte[] getClearTextBytes(final ArmoredInputStream ais)
            throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        // Reads until the end of the stream or until the armored stream reports it has left the
        // clear text; the byte read on that last step isn't written.
        while ((ch = ais.read()) >= 0 && ais.isClearText()) {
            baos.write(ch);
        }
        return baos.toByteArray();
    }

    /**
     * Builds the configuration from signed JSON; missing required fields throw JSONException,
     * unknown enum strings throw DravivoRuntimeException.
     */
    LicenseConfiguration readLicenseInformation(
        final ILogNode logger,
        final JSONObject object,
        final boolean isTestMode
    ) throws JSONException {
        // Each UserLimitations element is cast to JSONObject and mapped through
        // readUserLimitation. A missing array throws JSONException, and an element that isn't an
        // object throws ClassCastException.
        @SuppressWarnings("rawtypes")
        List<UserLimitation> limitations = StreamSupport.stream(object.getJSONArray("UserLimitations").spliterator(), false).map(JSONObject.class::cast).map(this::readUserLimitation).collect(Collectors.toList());

        // Required fields: any absent one throws JSONException.
        String licenseId = object.getString("LicenseID");
        String company = object.getString("Company");
        String licenseTypeString = object.getString("LicenseType");
        boolean separateAnonymousUsers = object.getBoolean("SeparateAnonymousUsers");
        LicenseType licenseType = getLicenseType(licenseTypeString);
        // Perpetual licenses never read ExpirationDate and keep a null date, which the log below
        // prints as null; other types require it as epoch milliseconds.
        Date expirationDate = null;
        if (!LicenseType.PERPETUAL.equals(licenseType)) {
            long expirationDateAsLong = object.getLong("ExpirationDate");
            expirationDate = new Date(expirationDateAsLong);
        }
        Mode mode = getMode(object.getString("RuntimeMode"));

        // Components is optional: when it is absent an immutable empty set is used; otherwise its
        // values are copied into a HashSet, which drops duplicates.
        Set<String> components = Collections.emptySet();
        if (object.has("Components")) {
            JSONArray jsonComponents = object.getJSONArray("Components");
            components = new HashSet<>((List) jsonComponents.toList());
        }

        // Products maps each product name to its fields, keeping only String, Integer and Boolean
        // values; e.g. {"P":{"seats":5,"tags":["x"],"ratio":1.5}} becomes P -> {seats=5}. Both
        // levels are wrapped as unmodifiable, and a product value that isn't an object throws
        // JSONException.
        Map<String, Map<String, Object>> products = Collections.emptyMap();
        if (object.has("Products")) {
            Map<String, Map<String, Object>> newProducts = new HashMap<>();
            JSONObject jsonProducts = object.getJSONObject("Products");
            Iterator<?> productIterator = jsonProducts.keys();
            while(productIterator.hasNext()) {
                String productName = (String) productIterator.next();
                JSONObject product = jsonProducts.getJSONObject(productName);
                Map<String, Object> info = new HashMap<>();
                Iterator<?> productInfoIterator = product.keys();
                while(productInfoIterator.hasNext()) {
                    String infoName = (String) productInfoIterator.next();
                    Object info_field = product.get(infoName);
                    if(info_field instanceof String || info_field instanceof Integer || info_field instanceof Boolean)
                        info.put(infoName, info_field);
                }
                newProducts.put(productName, Collections.unmodifiableMap(info));
            }
            products = Collections.unmodifiableMap(newProducts);
        }

        LogLevel logLevel = LogLevel.INFO;
        // Logged at INFO every time a license is read.
        logger.log(logLevel,  "Project company name is '" + company + "'");
        logger.log(logLevel, "License expiration date is '" + expirationDate + "'");
        logger.log(logLevel, "License type is: '" + licenseTypeString + "'");

        // Passes !isTestMode, so a configuration built from a license verified with the test key
        // carries false in that position.
        return LicenseConfiguration.apply(licenseId, company, licenseType,
            mode, expirationDate, !isTestMode, separateAnonymousUsers, components, products, limitations);
    }

    private UserLimitation readUserLimitation(final JSONObject object) {
        String typeString = object.getString("LimitationType");
        String amountTypeString = object.getString("AmountType");
        UserLimitationType type = getUserLimitationType(typeString);
        UserAmountType amountType = getAmountType(amountTypeString);
        // NumberOfAllowedUsers is required only for Specified limits; Unlimited ones store 0.
        if (amountType == UserAmountType.SPECIFIED) {
            int numberOfAllowedUsers = object.getInt("NumberOfAllowedUsers");
            return new UserLimitation(type, amountType, numberOfAllowedUsers);
        } else {
            return new UserLimitation(type, amountType, 0);
        }
    }

    private static UserLimitationType getUserLimitationType(String type) {
        // Matching is exact and case-sensitive: any other string, e.g. "named", throws
        // DravivoRuntimeException.
        if (type.equals("Named")) {
            return UserLimitationType.NAMED;
        } else if (type.equals("Concurrent")) {
            return UserLimitationType.CONCURRENT;
        } else if (type.equals("ConcurrentAnonymous")) {
            return UserLimitationType.CONCURRENT_ANONYMOUS;
        }
        throw new DravivoRuntimeException("Unknown user limitation type '" + type + "'");
    }

    private static UserAmountType getAmountType(String type) {
        // Same exact matching: anything but the two listed strings throws.
        if (type.equals("Specified")) {
            return UserAmountType.SPECIFIED;
        } else if (type.equals("Unlimited")) {
            return UserAmountType.UNLIMITED;
        }
        throw new DravivoRuntimeException("Unknown amount type '" + type + "'");
    }

    private static LicenseType getLicenseType(String type) {
        // Same exact matching; the result decides whether ExpirationDate is read.
        if (type.equals("Subscription")) {
            return LicenseType.SUBSCRIPTION;
        } else if (type.equals("Perpetual")) {
            return LicenseType.PERPETUAL;
        }
        throw new DravivoRuntimeException("Unknown license type '" + type + "'");
    }

    private static Mode getMode(String type) {
        // Same exact matching across the three listed modes.
        if (type.equals("Testing")) {
            return Mode.TESTING;
        } else if (type.equals("Acceptance")) {
            return Mode.ACCEPTANCE;
        } else if (type.equals("Production")) {
            return Mode.PRODUCTION;
        }
        throw new DravivoRuntimeException("Unknown mode '" + type + "'");
    }
}
