package ru.ZalteVio.CAdES.certificates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.util.Arrays;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс для поиска OCSP ответов.
 * Коллекцию OCSP ответов необходимо задать при создании объекта.
 *
 */

public final class OcspFinder {
	/**
	 * Список OCSP ответов, в котором производится поиск.
	 *
	 */
	private final Collection responses = new ArrayList();

	/**
	 * Конструктор OcspFinder.
	 *
	 * @param responses - <code>Collection</code> OCSP ответов, в которой
	 *            отыскиваются OCSP ответы.
	 */
  public OcspFinder(Collection responses) {
    JCPLogger.subEnter();
    if(responses != null)
		  this.responses.addAll(responses);
    JCPLogger.subExit();
	}

	/**
	 * Ищет OCSP ответы, удовлетворяющие <code>OcspListID</code>.
	 *
	 * @param provider Имя провадйера.
	 * @param ocspListId <code>OcspListID</code> OCSP ответы, которые ищутся.
	 *
	 * @return <code>Collection</code> OSCP ответов, найденных в соответствии
	 *         с <code>ocspListId</code>.
	 *
	 * @throws CAdESException - <code>ecInternal</code>
	 */
  public final Collection findResponses(String provider, OcspListID ocspListId)
    throws CAdESException {

		final Collection result = new ArrayList();
		// The responses field is never null, since it is created at construction, so only a null
		// ocspListId returns an empty collection here.
		if (responses == null || ocspListId == null) return result;

    // Each response is added once for every reference it matches, so a response matched by two
    // references appears twice in the result.
    for (Object _response : responses) {
      final BasicOCSPResponse response = (BasicOCSPResponse) _response;
      for (final OcspResponsesID ocspResponsesID : ocspListId.getOcspResponses()) {
        if (matchesOcspRef(provider, response, ocspResponsesID))
          result.add(response);
      }
    }
		return result;
	}

	/**
	 * Определяет соответствует ли данный OCSP ответ ссылке
	 * на OCSP ответ по хэш-значению.
	 *
	 * @param provider Имя провадйера.
     * @param response Объект для поиска
	 * @param ref Ссылка на OCSP ответ.
	 * @return <code>true</code>, если данное OCSP ответ удовлетворяет
	 *            ссылке, иначе <code>false</code>.
	 */
	public static boolean matchesOcspRef(String provider, BasicOCSPResponse response,
				OcspResponsesID ref) throws CAdESException {

		// Both the hash and the identifier must be present even though only the hash is compared
		// below; a reference lacking either fails the whole search rather than being skipped.
		if (ref.getOcspRepHash() == null  ||  ref.getOcspIdentifier() == null) {
			throw new CAdESException(
					"Revocation reference is broken.",
					CAdESException.ecFinderWrongOcspRef
			);
		}

		final OtherHash ref_hash = ref.getOcspRepHash();

                final byte[] _enc;
                try
                {
                  // The digest is taken over the DER encoding of the whole basic response, so any
                  // re-encoding of the response changes the hash and the match fails.
                  _enc = response.getEncoded();
                }
                catch( IOException ioe)
                {
                  throw new CAdESException( ioe, CAdESException.ecInternal);
                }

		// The digest algorithm comes from the reference, so responses referenced with different
		// algorithms are each hashed their own way.
		final byte[] resp_hash =
			Utility.digest(
				provider,
				ref_hash.getHashAlgorithm().getAlgorithm().getId(),
				_enc );

		return Arrays.areEqual(resp_hash, ref_hash.getHashValue());
	}
}
