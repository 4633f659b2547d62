package ru.ZalteVio.CAdES.certificates;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.util.Arrays;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * <p>Класс для поиска CRL в коллекции.</p>
 * <p>Коллекцию CRL необходимо задать при создании объекта.</p>
 *
 */

public final class CrlFinder {
	/**
	 * Список CRL, в котором производится поиск.
     *
	 */
	private final Collection crls = new ArrayList();

	/**
	 * Конструктор CrlFinder.
	 *
	 * @param crls - <code>Collection</code> CRL, в которой
	 *            отыскиваются CRL.
	 */
  public CrlFinder(Collection crls) {
    JCPLogger.subEnter();
    if(crls != null)
      this.crls.addAll(crls);
    JCPLogger.subExit();
  }

	/**
	 * Ищет CRL, удовлетворяющие <code>CrlListID</code>.
	 *
	 * @param provider Имя провадйера.
	 * @param crlListId <code>CrlListID</code> для которого ищется CRL.
	 * @return  <code>Collection</code> списка CRL, удовлетворяющих
	 *            <code>CrlListID</code>.
	 */
  public final Collection findCrls(String provider, CrlListID crlListId)
    throws CAdESException {

		final Collection result = new ArrayList();
		// The crls field is never null; only a null crlListId gives an empty result.
		if (crls == null || crlListId == null) return result;

	  // As with OCSP responses, a CRL is added once for each reference it matches, so duplicates
	  // are possible.
	  for (Object _crl : crls) {
      final CertificateList crl = (CertificateList) _crl;
      for (final CrlValidatedID crlValidatedID : crlListId.getCrls()) {
        if (matchesCrlRef(provider, crl, crlValidatedID))
          result.add(crl);
      }
    }
		return result;
	}

	/**
	 * Определяет соответствует ли данное CRL ссылке
	 * на CRL его имени и хэш-значению.
	 *
	 * @param provider Имя провадйера.
     * @param crl CRL для поиска соответствия.
	 * @param ref Ссылка на CRL.
	 * @return <code>true</code>, если данное CRL удовлетворяет
	 *            ссылке, иначе <code>false</code>.
	 */
  public static boolean matchesCrlRef(String provider, CertificateList crl,
				CrlValidatedID ref) throws CAdESException {

		try {
			// A reference without a hash is a hard error, while a missing CrlIdentifier below only
			// relaxes the match.
			if (ref.getCrlHash() == null) {
				throw new CAdESException(CAdESException.ecFinderWrongCrlRef);
			}

			// The CRL is parsed with the default X.509 factory so that its CRL number can be read;
			// a CRL that fails to parse raises ecInternal even if its hash would match.
			final X509CRL x509_crl =
        (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
        new ByteArrayInputStream( crl.getDEREncoded() ) );
			final OtherHash ref_hash = ref.getCrlHash();
			// The hash is taken over the CertificateList encoding as held, not over the re-encoded
			// X509CRL.
			final byte[] enc = crl.getEncoded();
			final byte[] hash = Utility.digest(
					provider,
					ref_hash.getHashAlgorithm().getAlgorithm().getId(),
					enc );

			final CrlIdentifier ref_info = ref.getCrlIdentifier();
			BigInteger number = null;
			X500Name issuer = null;
			DERUTCTime time = null;
			// Each identifier field left null acts as a wildcard; only the fields present must
			// agree with the CRL.
			if (ref_info != null) {
				number = ref_info.getCrlNumber();
				issuer = ref_info.getCrlIssuer();
				time = ref_info.getCrlIssuedTime();
			}

			final BigInteger crl_num = Utility.getCrlNumber(x509_crl);
			final X509CRLHolder crl_holder = new X509CRLHolder(x509_crl.getEncoded());
			final X500Name crl_issuer = crl_holder.getIssuer();

			return Arrays.areEqual(hash, ref_hash.getHashValue())
					&& (number == null || number.equals(crl_num))
					&& (issuer == null || issuer.equals(crl_issuer))
					&& (time == null || time.equals(
							new DERUTCTime(crl.getThisUpdate().getDate())));
		}
    catch (CertificateException e) {
			throw new CAdESException(e,
          CAdESException.ecInternal);
		}
    catch (CRLException e) {
			throw new CAdESException(e,
          CAdESException.ecInternal);
		}
    catch (IOException e) {
			throw new CAdESException(e,
          CAdESException.ecInternal);
		}
	}

	/**
	 * Загружает CRL по URL (поддерживаются протоколы http и https,
	 * для прочих возвращается <code>null</code>).
	 *
	 * @param url <code>String</code> - URL по которому идет запрос.
	 * @return <code>X509CRL</code> загруженная по URL CRL.
	 * @throws CAdESException - <code>ecOnlineCallFailed</code>
	 */
  public static X509CRL loadCrl(String url) throws CAdESException {
		JCPLogger.subTrace("Load CRL from location: "+url);
		X509CRL result = null;
		try {
			URL u = new URL(url);
			// Any other protocol makes no request and returns null, not an exception.
			if ( u.getProtocol().equals("http")
					|| u.getProtocol().equals("https") ) {
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setUseCaches(false);
				c.setDoInput(true);
				c.connect();
				// Any status other than 200, including redirects, counts as a failure.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception( c.getResponseMessage() );
				}
				CertificateFactory certificateFactory = 
					CertificateFactory.getInstance("X.509", "BC");
				result = (X509CRL) certificateFactory.generateCRL(
						c.getInputStream() );
			}
		}
    catch (Exception e) {
			throw new CAdESException(
					"Loading of CRL from location " + url +
							" failed: " + e.getMessage(),
					CAdESException.ecOnlineCallFailed
			);
		}

		return result;
	}

	/**
	 * Конвертирует <code>Collection</code> из объектов типа
	 * <code>CertificateList</code> в коллекцию объектов типа
	 * <code>X509CRL</code>.
	 *
	 * @param crls - <code>Collection</code> коллекция CRL.
     * @return <code>Collection</code>.
	 */
	public static Collection convertToCrls(Collection crls) {
		Collection result = new ArrayList();
    // Entries that fail to convert are logged and dropped, so the result can be shorter than the
    // input; a null argument throws.
    for (Object _crl : crls) {
      final CertificateList crl = (CertificateList) _crl;
      X509CRL converted = null;
      try {
        converted = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
                new ByteArrayInputStream( crl.getEncoded() ) );
      } catch (CRLException e) {
        JCPLogger.error(e);
      } catch (IOException e) {
        JCPLogger.error(e);
      } catch (CertificateException e) {
        JCPLogger.error(e);
      }
      if (converted != null) {
        result.add(converted);
      }
    }

		return result;
	 }
}
