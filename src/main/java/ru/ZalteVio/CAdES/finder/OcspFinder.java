package ru.ZalteVio.CAdES.finder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.util.Arrays;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс ищет OCSP-ответ.
 *
 */
public final class OcspFinder {

    /**
     * Private copy filled once in the constructor, so later changes to the caller's collection do
     * not affect the search.
     */
    private final Collection responses = new ArrayList();

    /**
     * Создаёт объект для поиска значений OCSP.
     *
     * @param responses Коллекция OCSP-ответов {@code org.bouncycastle.asn1.ocsp.BasicOCSPResponse}.
     */
    public OcspFinder(Collection responses) {
        JCPLogger.subEnter();
        // A null collection leaves the finder empty, and findEvidence then returns an empty result
        // for any list.
        if (responses != null)
            this.responses.addAll(responses);
        JCPLogger.subExit();
    }

    /**
     * Возвращает OCSP-ответы, соответствующие OCSP-идентификаторам.
     *
     * @param provider Имя криптопровайдера.
     * @param ocspList Значение OCSP-идентификаторов.
     * @return Коллекция {@code org.bouncycastle.asn1.ocsp.BasicOCSPResponse}.
     * @throws CAdESException
     */
    public final Collection findEvidence(String provider, OcspListID ocspList)
            throws CAdESException {
        Collection ocspEv = new ArrayList();
        if (ocspList == null)
            return ocspEv;

        JCPLogger.subSubTrace("Look for OCSP evidence: provider " + provider);

        // A response is added once for every identifier it matches, so it can appear in the result
        // more than once. An invalid identifier makes matches throw, which aborts the whole
        // search.
        for (Iterator i = responses.iterator(); i.hasNext();) {
            BasicOCSPResponse resp = (BasicOCSPResponse) i.next();

            OcspResponsesID[] ids = ocspList.getOcspResponses();
            for (int m = 0; m < ids.length; m++) {
                if (matches(provider, resp, ids[m]))
                    ocspEv.add(resp);
            }
        }

        return ocspEv;
    }

    /**
     * Сравнивает хэш и OCSP-идентификатор.
     *
     * @param provider Имя криптопровайдера.
     * @param resp Значение OCSP-ответа.
     * @param id OCSP-идентификатора.
     * @return Если идентификатор и ответ OCSP сходятся, то {@code true}, иначе {@code false}.
     * @throws CAdESException
     */
    public static boolean matches(String provider, BasicOCSPResponse resp,
            OcspResponsesID id) throws CAdESException {
        OcspIdentifier ocspId = id.getOcspIdentifier();
        OtherHash ref = id.getOcspRepHash();
        // A reference missing its hash or identifier is treated as an error rather than a
        // mismatch.
        if (ref == null || ocspId == null)
            throw new CAdESException("Revocation reference is invalid",
                    CAdESException.ecFinderWrongOcspRef);

        JCPLogger.subSubTrace("Check OCSP evidence: provider " + provider);
        try {
            // Only the hash decides the match. The full DER encoding of the response is digested
            // with the algorithm named in the reference. The identifier is checked for presence
            // only.
            byte[] encOCSP = resp.getEncoded();
            byte[] hash = Utility.digest(provider, ref.getHashAlgorithm().getAlgorithm().getId(), encOCSP);
            return Arrays.areEqual(hash, ref.getHashValue());
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
    }
}
