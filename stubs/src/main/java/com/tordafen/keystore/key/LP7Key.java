// Stand-in for the maker's LP7 key store library: a key, described by a .properties file.
package com.tordafen.keystore.key;

import com.tordafen.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.keystore.decorator.LP7KeyDecoratorAccess;
import com.tordafen.keystore.decorator.MicrosoftKeyDecoratorAccess;
import com.tordafen.keystore.decorator.PKCS11KeyDecoratorAccess;
import com.tordafen.keystore.decorator.PKCS12KeyDecoratorDynamicAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

public abstract class LP7Key {
	private final File file;

	protected LP7Key(File file) {
		this.file = file;
	}

	/** The key's .properties file; its other files lie beside it. */
	public File getFile() {
		return file;
	}

	/** The key's .properties file, read afresh. */
	public Properties readProperties() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/** Reads the .properties file and the certificate files it names. */
	public LP7CertificateDecorator loadDecorator() throws IOException, CertificateException {
		Properties properties = readProperties();
		String[] names = properties.getProperty("certificates").trim().split("\\s+");
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		X509Certificate[] path = new X509Certificate[names.length];
		for (int i = 0; i < names.length; i++) {
			try (InputStream in = new FileInputStream(new File(file.getParentFile(), names[i]))) {
				path[i] = (X509Certificate) factory.generateCertificate(in);
			}
		}
		boolean privateKey = Boolean.parseBoolean(properties.getProperty("privateKey"));
		return new LP7CertificateDecorator(privateKey, path, keyAccess(properties));
	}

	private static LP7KeyDecoratorAccess keyAccess(Properties properties) {
		String type = properties.getProperty("type");
		if ("1.3.6.1.4.1.22542.3.1.1".equals(type)) {
			return new PKCS11KeyDecoratorAccess(type, properties.getProperty("pkcs11Library"));
		} else if ("1.3.6.1.4.1.22542.3.1.3".equals(type)) {
			return new PKCS12KeyDecoratorDynamicAccess(type, properties.getProperty("pkcs12DefaultFile"));
		} else if ("1.3.6.1.4.1.22542.3.1.4".equals(type)) {
			return new MicrosoftKeyDecoratorAccess(type, properties.getProperty("keyAlias"));
		}
		return new LP7KeyDecoratorAccess(type);
	}
}
