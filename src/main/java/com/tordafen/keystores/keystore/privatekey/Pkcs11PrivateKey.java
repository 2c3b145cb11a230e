/*
 * Wraps a key entry already found on a PKCS#11 token and, on request, reads its private key and
 * certificate path together with the entry's provider and alias. Any authentication or token
 * failure first clears the password the caching manager holds for the entry's first certificate,
 * then is mapped to a cancel, wrong-PIN, locked-PIN or generic loading exception. closeSession
 * ends all sessions on the entry's token and destroys it.
 */
package com.tordafen.keystores.keystore.privatekey;

import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.exceptions.general.CancelException;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.exceptions.identity.PINLockedException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.i18n.MessageKeys;
import com.tordafen.pkcs11.key.LPKeyEntry;
import com.tordafen.pkcs11.provider.LPPkcs11Provider;
import com.tordafen.pkcs11.session.login.PKCS11AuthenticationCanceledException;
import com.tordafen.pkcs11.session.login.PKCS11AuthenticationException;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.PrivateKey;

public class Pkcs11PrivateKey extends AbstractPrivateKey {

    private static final LPLogger logger = LPLogger.getLogger(Pkcs11PrivateKey.class);

    /**
     * The keyEntry.
     */
    private LPKeyEntry keyEntry;

    /**
     * Constructor.
     *
     * @param keyEntry the keyEntry.
     */
    public Pkcs11PrivateKey(LPKeyEntry keyEntry, KeyCachingManager keyCachingManager) {
        super(keyCachingManager);
        this.keyEntry = keyEntry;

    }

    @Override
    public PrivateKeyAndCertificates getPrivateKey(char[] password, IAskPasswordListener passwordListener)
            throws PINLockedException, CancelException, WrongPINException, DigitalIdentityLoadingException {
        try {
            LPPkcs11Provider provider = keyEntry.getProvider();
            // Neither the password nor the listener argument is used; the entry is asked for its
            // key with a null argument.
            PrivateKey privKey = keyEntry.getPrivateKey(null);
            return new PrivateKeyAndCertificates(privKey, keyEntry.getCertificatePath(), provider, keyEntry.getAlias());

        } catch (PKCS11AuthenticationCanceledException e) {
            resetSignerPassword();

            logger.warn(e.getMessage(), e);
            throw new CancelException(e.getMessage());

        } catch (PKCS11AuthenticationException e) {
            resetSignerPassword();
            throw new WrongPINException(e);
        } catch (PKCS11Exception e) {
            resetSignerPassword();

            // The raw PKCS#11 return value decides the exception: incorrect and locked PIN get
            // their own types, every other code becomes the generic unrecoverable-key error.
            long pkcs11ErrorCode = e.getErrorCode();

            if (pkcs11ErrorCode == PKCS11Constants.CKR_PIN_INCORRECT) {
                throw new WrongPINException();
            } else if (pkcs11ErrorCode == PKCS11Constants.CKR_PIN_LOCKED) {
                throw new PINLockedException(e);
            } else {
                throw new DigitalIdentityLoadingException(
                        MessageFactory.create(MessageKeys.UNRECOVERABLE_PRIVATE_KEY_ERROR, e));
            }
        } catch (TokenException e) {
            resetSignerPassword();
            throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.UNRECOVERABLE_PRIVATE_KEY_ERROR, e));
        }
    }

    /**
     * The first certificate of the entry's path is the key into the caching manager; an empty path
     * would throw here, replacing the exception being handled.
     */
    private void resetSignerPassword() {
        keyCachingManager.resetPassword(keyEntry.getCertificatePath()[0]);

    }

    /**
     * Close session.
     */
    @Override
    public void closeSession() {
        keyEntry.getToken().closeAllSessions();
        keyEntry.getToken().destroy();
    }

}
