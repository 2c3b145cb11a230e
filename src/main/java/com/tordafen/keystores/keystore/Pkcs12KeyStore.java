package com.tordafen.keystores.keystore;

import com.tordafen.commons.cert.DigestUtils;
import com.tordafen.commons.cert.PKCS12FileHandler;
import com.tordafen.commons.cert.PrivateKeyAndCertificates;
import com.tordafen.commons.utils.ValidationUtils;
import com.tordafen.exceptions.general.CancelException;
import com.tordafen.exceptions.identity.DigitalIdentityLoadingException;
import com.tordafen.exceptions.identity.EmptyPINException;
import com.tordafen.exceptions.identity.WrongPINException;
import com.tordafen.keystores.i18n.MessageFactory;
import com.tordafen.keystores.i18n.MessageKeys;
import com.tordafen.keystores.keystore.privatekey.KeyEntry;
import com.tordafen.keystores.keystore.privatekey.KeyEntrySource;
import com.tordafen.keystores.keystore.privatekey.Pkcs12PrivateKey;

import java.io.File;
import java.io.IOException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;

/**
 * This store contains just the key entries added via "addPkcs12Key" method.
 * 
 */
public class Pkcs12KeyStore extends AbstractKeyStore {

	private IPkcs12Listener pkcs12Listener;

	/**
	 * The lists start empty and only addPkcs12Key, addTrustAnchor and addIntermediate fill them.
	 * listObjects leaves them untouched, so entries survive a refresh.
	 */
	public Pkcs12KeyStore() {
		keyEntries = new ArrayList<KeyEntry>();
		intermediateCertificates = new ArrayList<X509Certificate>();
		trustAnchors = new ArrayList<TrustAnchor>();
	}

	public void setPkcs12Listener(IPkcs12Listener pkcs12Listener) {
		this.pkcs12Listener = pkcs12Listener;
	}

	public void addTrustAnchor(TrustAnchor anchor) {
		trustAnchors.add(anchor);
	}

	public void addIntermediate(X509Certificate certificate) {
		intermediateCertificates.add(certificate);
	}

	/**
	 * Add a new PKCS12 key.
	 * 
	 * @param pkcs12File
	 *            The PFX/P12 file. Could be null if client wants you to ask the
	 *            user for one.
	 * @param password
	 *            PIN. Could be null if client wants you to ask the user for one
	 * 
	 * @throws DigitalIdentityLoadingException
	 * @throws EmptyPINException
	 * @throws CancelException
	 * @throws WrongPINException
	 */
	public void addPkcs12Key(File pkcs12File, char[] password)
			throws DigitalIdentityLoadingException, EmptyPINException, CancelException, WrongPINException {
		// ensurePkcs12FileIsvalid
		File realPkcs12File = ensurePKCS12FileIsValid(pkcs12File);
		// ensurePkcs12PasswordIsValid
		char[] p12Password = ensurePkcs12PasswordIsValid(password, realPkcs12File);
		// The file is resolved before the password because the password prompt is given the chosen
		// file. Loading only starts once both are set.
		try {
			PKCS12FileHandler fileHandler = new PKCS12FileHandler();
			PrivateKeyAndCertificates privateKeyAndCertificates = fileHandler.load(
					realPkcs12File, p12Password);
			X509Certificate certificate = privateKeyAndCertificates.getCertificate();
			// The key is built with a null caching manager, so it is not tied to the password
			// cache.
			Pkcs12PrivateKey pKey = new Pkcs12PrivateKey(privateKeyAndCertificates, null);
			KeyEntry keyEntry = new KeyEntry(DigestUtils.digestCertificateSHA1(certificate),
					certificate, KeyEntrySource.PKCS12, pKey);
			keyEntries.add(keyEntry);
			// The path must not be empty. Index 0 is the end entity stored above, and the rest are
			// appended with no duplicate check, so loading the same file twice repeats them.
			X509Certificate[] certificatePath = privateKeyAndCertificates.getX509CertificatePath();
			List<X509Certificate> certificateList = new ArrayList<X509Certificate>(
					Arrays.asList(certificatePath));
			// - remove endpoint cert
			certificateList.remove(0);
			// - add intermediaries needed for building the cert path
			intermediateCertificates.addAll(certificateList);
		} catch (IOException e) {
			// A BadPaddingException cause is taken as a wrong password. Any other failure becomes
			// the generic loading error.
			if (e.getCause() instanceof BadPaddingException) {
				throw new WrongPINException();
			}
			throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.PKCS12_LOADING_ERROR));
		} catch (Exception e) {
			throw new DigitalIdentityLoadingException(MessageFactory.create(MessageKeys.PKCS12_LOADING_ERROR));
		}
	}

	private File ensurePKCS12FileIsValid(File pkcs12File)
			throws DigitalIdentityLoadingException, CancelException {
		File p12File = pkcs12File;
		// A null or non-regular file falls back to the listener. With no listener this fails, and
		// a null choice means the user cancelled.
		if (pkcs12File == null || !pkcs12File.isFile()) {
			if (pkcs12Listener == null) {
				throw new DigitalIdentityLoadingException(
						MessageFactory.create(MessageKeys.NO_PKCS12_FILE_SELECTED_ERROR));
			}
			// - force the user to select a valid P12 file
			p12File = pkcs12Listener.selectPkcs12File();
			if (p12File == null) {
				throw new CancelException();
			}
		}
		return p12File;
	}

	private char[] ensurePkcs12PasswordIsValid(char[] password, File realPkcs12File)
			throws EmptyPINException, CancelException {
		char[] p12Password = password;
		// Null or empty passwords go to the listener. Without one this is an EmptyPINException, a
		// null answer is a cancel, and an empty answer is returned as is.
		if (ValidationUtils.isPasswordNullOrEmpty(p12Password)) {
			if (pkcs12Listener == null) {
				throw new EmptyPINException();
			}
			// - force the user to input a valid password
			p12Password = pkcs12Listener.getPkcs12Password(realPkcs12File);
			if (p12Password == null) {
				throw new CancelException();
			}
		}
		return p12Password;
	}

	@Override
	protected boolean canList(StoredObjectType type) {
		return true;
	}

	@Override
	protected void listObjects(List<KeyEntriesParsingException> keyEntriesParsingExceptions) {
		// nothing to do. This store contains just the key entries added
		// via "addPkcs12Key" method
	}
}
