/*
 * Recovers the private key and certificates of one stored identity by reading the decorator
 * attached to its key entry and dispatching on the decorator's type string to one of four loaders,
 * each going through the shared keystore manager. For three routes a missing password is first
 * resolved through the key caching manager; the fourth takes none. The loaders map low-level
 * failures to wrong-PIN, empty-PIN, cancel or loading exceptions, which getPrivateKey passes
 * through unchanged while wrapping anything else.
 */
package com.tordafen.keystores.keystore.privatekey;

import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.exceptions.general.CancelException;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.exceptions.identity.EmptyPINException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.keystore.LP7KeyStoreManager;
import com.tordafen.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.keystore.decorator.LP7KeyDecoratorAccess;
import com.tordafen.keystore.decorator.MicrosoftKeyDecoratorAccess;
import com.tordafen.keystore.decorator.PKCS11KeyDecoratorAccess;
import com.tordafen.keystore.decorator.PKCS12KeyDecoratorDynamicAccess;
import com.tordafen.keystore.key.LP7Key;
import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.i18n.MessageKeys;
import com.tordafen.pkcs11.session.login.PINProvider;
import com.tordafen.pkcs11.session.login.PKCS11AuthenticationCanceledException;
import com.tordafen.pkcs11.session.login.PKCS11AuthenticationException;

import java.io.File;
import java.security.MessageDigest;
import java.security.Provider;

public class LPPrivateKey extends AbstractPrivateKey {

    private static final LPLogger logger = LPLogger.getLogger(LPPrivateKey.class);

    /** The keyStoreManager. */
    private LP7KeyStoreManager keyStoreManager;

    /** The key entry. */
    private LP7Key keyEntry;

    /**
     * Only its name is used, handed to the keystore manager by the two PKCS#12 loaders.
     */
    private Provider jceProvider;

    /**
     * Passed to the keystore manager only on the PKCS#11 route.
     */
    private PINProvider loginManager;

    /**
     * Constructor.
     *
     * @param keyStoreManager the keyStoreManager
     * @param keyEntry        the keyEntry.
     */
    public LPPrivateKey(LP7KeyStoreManager keyStoreManager, LP7Key keyEntry,
                        Provider jceProvider, PINProvider loginManager,
                        KeyCachingManager keyCachingManager) {
        super(keyCachingManager);
        this.keyStoreManager = keyStoreManager;
        this.keyEntry = keyEntry;
        this.loginManager = loginManager;
        this.jceProvider = jceProvider;
    }

    @Override
    public PrivateKeyAndCertificates getPrivateKey(char[] password, IAskPasswordListener passwordListener)
            throws DigitalIdentityLoadingException, CancelException, WrongPINException, EmptyPINException {
        try {
            // A null password is replaced below by one from the caching manager; a non-null one,
            // even an empty array, is used as given.
            char[] realPassword = password;

            PrivateKeyAndCertificates privateKeyAndCertificates = null;

            // The key access object is later cast to the concrete access class matching its type
            // string, so string and runtime class must agree, or the ClassCastException ends in
            // the generic catch as the unrecoverable-key error.
            LP7CertificateDecorator lp7cd = keyEntry.loadDecorator();
            LP7KeyDecoratorAccess lp7kda = lp7cd.getKeyAccess();
            // A null type throws NullPointerException on the first comparison, which the generic
            // catch also reports as the unrecoverable-key error.
            String type = lp7kda.getType();
            // PKCS11
            if (type.equals("1.3.6.1.4.1.22542.3.1.1")) {
                if (realPassword == null) {
                    // Only reached when the caller gave no password; the lookup is keyed by the
                    // inherited publicKeyEntry and receives passwordListener.
                    realPassword = keyCachingManager.getKeyEntryPassword(publicKeyEntry, passwordListener);
                }
                privateKeyAndCertificates = getPkcs11PrivateKey(realPassword, lp7cd, lp7kda);
                // PKCS12 dynamic file
            } else if (type.equals("1.3.6.1.4.1.22542.3.1.3")) {
                if (realPassword == null) {
                    realPassword = keyCachingManager.getKeyEntryPassword(publicKeyEntry, passwordListener);
                }
                privateKeyAndCertificates = getPkcs12DynamicPrivateKey(realPassword, lp7kda);
                // PKCS12 static file
            } else if (type.equals("1.3.6.1.4.1.22542.3.1.2")) {
                if (realPassword == null) {
                    realPassword = keyCachingManager.getKeyEntryPassword(publicKeyEntry, passwordListener);
                }
                privateKeyAndCertificates = getPkcs12StaticPrivateKey(realPassword);
                // Microsoft CAPI
            } else if (type.equals("1.3.6.1.4.1.22542.3.1.4")) {
                // No password is resolved on this route, and any password the caller passed is
                // ignored.
                privateKeyAndCertificates = getCAPIPrivateKey(lp7kda);
            } else {
                throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.INVALID_DECORATOR_TYPE_ERROR));
            }
            return privateKeyAndCertificates;

        } catch (DigitalIdentityLoadingException | CancelException | WrongPINException | EmptyPINException e) {
            // Rethrowing these unchanged lets callers tell a wrong, empty or cancelled PIN from a
            // failed load; without this clause the next catch would flatten them into one error.
            throw e;
        } catch (Exception e) {
            // Everything else is logged at debug level and reported with the generic message key,
            // without the original exception as cause.
            logger.debug("Unrecoverable private key", e);
            throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.UNRECOVERABLE_PRIVATE_KEY_ERROR));
        }
    }

    /**
     * Close session.
     */
    @Override
    public void closeSession() {

    }

    /**
     * Gets the CAPI private key.
     *
     * @param lp7kda the lp7kda
     * @return the CAPI private key
     * @throws DigitalIdentityLoadingException if the key cannot be loaded
     */
    private PrivateKeyAndCertificates getCAPIPrivateKey(LP7KeyDecoratorAccess lp7kda) throws DigitalIdentityLoadingException {

        // Cast outside the try, so a mismatched access class escapes to getPrivateKey's generic
        // handler rather than the one below.
        MicrosoftKeyDecoratorAccess capiAccess = (MicrosoftKeyDecoratorAccess) lp7kda;
        PrivateKeyAndCertificates privateKeyAndCertificates = null;

        try {
            privateKeyAndCertificates = keyStoreManager.loadMicrosoftKey(keyEntry, capiAccess.getKeyAlias(), null);
            // The exception thrown for a null result is itself caught by the catch below and
            // rethrown with the same message key, so callers see one error either way.
            if (privateKeyAndCertificates == null) {
                logger.debug("Cannot load decorator");
                throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.UNRECOVERABLE_PRIVATE_KEY_ERROR));
            }

            return privateKeyAndCertificates;
        } catch (Exception e) {
            logger.debug("Cannot load decorator", e);
            throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.UNRECOVERABLE_PRIVATE_KEY_ERROR));
        }
    }

    /**
     * Gets the PKCS12 static private key.
     *
     * @param password the password
     * @return the PKCS12 static private key
     * @throws WrongPINException on wrong password
     * @throws EmptyPINException on missing password
     * @throws DigitalIdentityLoadingException on other loading errors
     */
    private PrivateKeyAndCertificates getPkcs12StaticPrivateKey(char[] password)
            throws WrongPINException, EmptyPINException, DigitalIdentityLoadingException {

        PrivateKeyAndCertificates privateKeyAndCertificates = null;

        try {
            privateKeyAndCertificates = keyStoreManager.loadPkcs12StaticKey(keyEntry, password, jceProvider.getName());
        } catch (Exception e) {
            // Failures are classified by searching the message for fixed phrases, in order: the
            // mac and padding texts mean a wrong password, the missing-password text an empty one;
            // a null message or any other text becomes the generic PKCS#12 loading error, so these
            // checks depend on the exact wording.
            if ((e.getMessage() != null) && (e.getMessage().indexOf("PKCS12 key store mac invalid - wrong password or corrupted file.") != -1)) {
                throw new WrongPINException();
            } else if ((e.getMessage() != null) && (e.getMessage().indexOf("javax.crypto.BadPaddingException") != -1)) {
                throw new WrongPINException();
            } else if ((e.getMessage() != null) && (e.getMessage().indexOf("No password supplied for PKCS#12 KeyStore.") != -1)) {
                throw new EmptyPINException();
            }

            // Only the unclassified case is logged; wrong and empty passwords are thrown without
            // logging.
            logger.debug("Cannot load the PKCS#12 file: " + e.getMessage(), e);
            throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.PKCS12_LOADING_ERROR));
        }

        return privateKeyAndCertificates;
    }

    /**
     * Gets the PKCS12 dynamic private key.
     *
     * @param password the password
     * @param lp7kda   the lp7kda
     * @return the PKCS12 dynamic private key
     * @throws DigitalIdentityLoadingException on missing file or other loading errors
     * @throws WrongPINException on wrong password
     * @throws EmptyPINException on missing password
     */
    private PrivateKeyAndCertificates getPkcs12DynamicPrivateKey(char[] password, LP7KeyDecoratorAccess lp7kda)
            throws DigitalIdentityLoadingException, WrongPINException, EmptyPINException {

        PKCS12KeyDecoratorDynamicAccess pkcs12Access = (PKCS12KeyDecoratorDynamicAccess) lp7kda;
        // The path comes from the decorator and is checked before the manager is called, so a
        // missing file gets its own not-found error; a null path makes the File constructor throw
        // NullPointerException, ending as the unrecoverable-key error.
        String p12File = pkcs12Access.getPkcs12DefaultFile();

        File file = new File(p12File);
        if (!file.exists()) {
            throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.PKCS12_FILE_NOT_FOUND_ERROR));
        }

        PrivateKeyAndCertificates privateKeyAndCertificates = null;

        try {
            privateKeyAndCertificates = keyStoreManager.loadPkcs12DynamicKey(keyEntry, p12File, password, jceProvider.getName());
        } catch (Exception e) {
            if ((e.getMessage() != null) && (e.getMessage().indexOf("PKCS12 key store mac invalid - wrong password or corrupted file.") != -1)) {
                throw new WrongPINException();
            } else if ((e.getMessage() != null) && (e.getMessage().indexOf("javax.crypto.BadPaddingException") != -1)) {
                throw new WrongPINException();
            } else if ((e.getMessage() != null) && (e.getMessage().indexOf("No password supplied for PKCS#12 KeyStore.") != -1)) {
                throw new EmptyPINException();
            }
            logger.debug("Cannot load the PKCS#12 file: " + e.getMessage(), e);
            throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.PKCS12_LOADING_ERROR));
        }

        return privateKeyAndCertificates;
    }

    /**
     * Gets the PKCS11 private key.
     *
     * @param password the password
     * @param lp7cd    the lp7cd
     * @param lp7kda   the lp7kda
     * @return the PKCS11 private key
     * @throws CancelException if the authentication was cancelled
     * @throws WrongPINException on wrong PIN
     * @throws DigitalIdentityLoadingException on other loading errors
     */
    private PrivateKeyAndCertificates getPkcs11PrivateKey(
            char[] password, LP7CertificateDecorator lp7cd,
            LP7KeyDecoratorAccess lp7kda)
            throws CancelException, WrongPINException, DigitalIdentityLoadingException {

        PrivateKeyAndCertificates privateKeyAndCertificates = null;

        try {
            PKCS11KeyDecoratorAccess pkcs11Access = (PKCS11KeyDecoratorAccess) lp7kda;

            // The token key is located by the SHA-1 digest of the first certificate in the
            // decorator's path; an empty path throws ArrayIndexOutOfBoundsException, which the
            // last catch wraps.
            byte[] encoded = lp7cd.getCertificatePath()[0].getEncoded();
            byte[] certSha1 = MessageDigest.getInstance("SHA-1").digest(encoded);
            privateKeyAndCertificates = keyStoreManager.loadPkcs11Key(keyEntry, pkcs11Access.getPkcs11Library(), password, certSha1, loginManager);
            // The dedicated DigitalIdentityLoadingException clause below keeps this
            // token-not-found message from being rewrapped.
            if (privateKeyAndCertificates == null) {
                throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.TOKEN_NOT_FOUND_ERROR));
            }

        } catch (PKCS11AuthenticationCanceledException e) {
            logger.warn(e.getMessage(), e);
            throw new CancelException(e.getMessage());

        } catch (PKCS11AuthenticationException e) {
            throw new WrongPINException(e);

        } catch (DigitalIdentityLoadingException e) {
            throw e;
        } catch (Exception e) {
            // Unlike getPrivateKey's own handler, this one keeps the original exception as cause.
            throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.UNRECOVERABLE_PRIVATE_KEY_ERROR), e);
        }
        return privateKeyAndCertificates;
    }
}
