/*
 * Obtains a timestamp token for a precomputed digest from a timestamp authority over HTTP.
 * requestTimeStampToken builds a request with a clock-based nonce and the certificate-request flag
 * set, and hands the DER bytes to sendRequest. It then parses the reply, turning a failure-info
 * value into a readable message, and checks that the token repeats the nonce and imprint before
 * returning its encoding. sendRequest performs the exchange, adding Basic authentication when a
 * user name is set and decoding a base64 body when the response declares it. Every failure leaves
 * as a CAdESException.
 */
package ru.ZalteVio.CAdES.online;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.Decoder;
import ru.ZalteVio.JCP.tools.Encoder;
import ru.ZalteVio.JCP.tools.JCPLogger;

public class TimeStampClient {

    /**
     * Set once by the constructors; the one-argument constructor leaves userName and password
     * null, which turns off authentication in sendRequest.
     */
    private final String tsaUrl;
    private final String userName;
    private final String password;

    public TimeStampClient(String url) {
        this(url, null, null);
    }

    public TimeStampClient(String url, String uName, String pwd) {
        JCPLogger.subEnter();
        JCPLogger.subSubTrace("Initializing TSA client.");
        tsaUrl = url;
        userName = uName;
        password = pwd;
        JCPLogger.subExit();
    }

    /**
     * content goes into the request as the message imprint unchanged, so it must already be a
     * digest made with the algorithm named by digestOID; the imprint check below compares it byte
     * for byte.
     */
    public byte[] requestTimeStampToken(byte[] content, String provider,
                                        String digestOID) throws CAdESException {
        JCPLogger.subSubTrace("Getting a timestamp token...");
        try {
            TimeStampRequestGenerator tspGen = new TimeStampRequestGenerator();
            // Asks the TSA to include its signing certificate in the token.
            tspGen.setCertReq(true);

            // The current clock value serves as the nonce, which the token must later repeat
            // unchanged.
            BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());

            JCPLogger.subSubTrace("Digest algorithm of timestamp request: " + digestOID
                    + ", provider: " + provider);
            TimeStampRequest tspReq = tspGen.generate(digestOID, content, nonce);
            byte[] reqData = tspReq.getEncoded();

            byte[] respData = sendRequest(reqData);
            TimeStampResponse tspResp = new TimeStampResponse(respData);


            // A response without failure info keeps errorNumber at 0 and goes on to the token
            // checks.
            int errorNumber = 0;
            if (tspResp.getFailInfo() != null)
                errorNumber = tspResp.getFailInfo().intValue();

            if (errorNumber != 0) {
                String errorStr = "Invalid TSA response code from " + tsaUrl + " : "
                        + String.valueOf(errorNumber) + " (";
                // A case matches only when the value equals exactly one failure constant; a
                // combination such as badRequest together with badAlg equals neither and falls to
                // unknown error. The message then reads "Invalid TSA response code from <url> :
                // <number> (unknown error)".
                switch (errorNumber) {
                    case PKIFailureInfo.badRequest:
                        errorStr += "bad request";
                        break;
                    case PKIFailureInfo.badMessageCheck:
                        errorStr += "integrity check failed (e.g., signature did not verify)";
                        break;
                    case PKIFailureInfo.systemUnavail:
                        errorStr += "the system is unavailable";
                        break;
                    case PKIFailureInfo.incorrectData:
                        errorStr += "the requester's data is incorrect (for notary services)";
                        break;
                    case PKIFailureInfo.unacceptedPolicy:
                        errorStr += "the requested TSA policy is not supported by the TSA";
                        break;
                    case PKIFailureInfo.timeNotAvailable:
                        errorStr += "the TSA's time source is not available";
                        break;
                    case PKIFailureInfo.wrongAuthority:
                        errorStr += "the authority indicated in the request is different from the one creating the response token";
                        break;
                    case PKIFailureInfo.badTime:
                        errorStr += "messageTime was not sufficiently close to the system time, as defined by local policy";
                        break;
                    case PKIFailureInfo.badDataFormat:
                        errorStr += "the data submitted has the wrong format";
                        break;
                    case PKIFailureInfo.wrongIntegrity:
                        errorStr += "wrong integrity";
                        break;
                    case PKIFailureInfo.transactionIdInUse:
                        errorStr += "transaction id is in use";
                        break;
                    case PKIFailureInfo.badAlg:
                        errorStr += "unrecognized or unsupported Algorithm Identifier";
                        break;
                    case PKIFailureInfo.unsupportedVersion:
                        errorStr += "unsupported version";
                        break;
                    case PKIFailureInfo.missingTimeStamp:
                        errorStr += "when the timestamp is missing but should be there (by policy)";
                        break;
                    case PKIFailureInfo.addInfoNotAvailable:
                        errorStr += "the additional information requested could not be understood or is not available";
                        break;
                    case PKIFailureInfo.systemFailure:
                        errorStr += "the request cannot be handled due to system failure";
                        break;
                    case PKIFailureInfo.unacceptedExtension:
                        errorStr += "the requested extension is not supported by the TSA";
                        break;
                    case PKIFailureInfo.badRecipientNonce:
                        errorStr += "bad recipient nonce";
                        break;
                    case PKIFailureInfo.badSenderNonce:
                        errorStr += "bad sender nonce";
                        break;
                    case PKIFailureInfo.notAuthorized:
                        errorStr += "request is not authorised";
                        break;
                    case PKIFailureInfo.badCertId:
                        errorStr += "no certificate could be found matching the provided criteria";
                        break;
                    case PKIFailureInfo.signerNotTrusted:
                        errorStr += "the signed is not trusted";
                        break;
                    case PKIFailureInfo.badCertTemplate:
                        errorStr += "bad certificate template";
                        break;
                    case PKIFailureInfo.duplicateCertReq:
                        errorStr += "duplicate certificate request";
                        break;
                    case PKIFailureInfo.certConfirmed:
                        errorStr += "the certificate is confirmed";
                        break;
                    case PKIFailureInfo.certRevoked:
                        errorStr += "the certificate is revoked";
                        break;
                    case PKIFailureInfo.badPOP:
                        errorStr += "the proof-of-possession failed";
                        break;
                    default:
                        errorStr += "unknown error";
                        break;
                }
                errorStr += ")";
                // Uses ecOnlineCallFailed, and the catch below passes a CAdESException on
                // unchanged.
                throw new CAdESException(errorStr, CAdESException.ecOnlineCallFailed);
            }

            TimeStampToken tspToken = tspResp.getTimeStampToken();
            // Having no failure bits and still no token counts as a failed call; the response's
            // status string is appended to the message.
            if (tspToken == null) {
                throw new CAdESException("TSA failed to return timestamp token from " + tsaUrl + " : " + tspResp.getStatusString(), CAdESException.ecOnlineCallFailed);
            }

            // The token must answer this request: the same nonce and message imprint.
            TimeStampTokenInfo tspInfo = tspToken.getTimeStampInfo();
            // If the token carries no nonce, getNonce gives null, equals returns false and the
            // response is rejected.
            if (!nonce.equals(tspInfo.getNonce())
                    || !Arrays.equals(content, tspInfo.getMessageImprintDigest())) {
                throw new CAdESException("TSA response from " + tsaUrl + " does not match the request",
                        CAdESException.ecOnlineCallFailed);
            }
            return tspToken.getEncoded();
        } catch (Exception e) {
            // A CAdESException keeps its own code; any other exception, such as a parse or I/O
            // error, is wrapped with ecInternal.
            if (e instanceof CAdESException) throw (CAdESException) e;
            else throw new CAdESException(e, CAdESException.ecInternal);
        }

    }

    /**
     * Protected, so a subclass can replace the transport; returns the whole response body,
     * base64-decoded only when the Content-Encoding header says base64.
     */
    protected byte[] sendRequest(byte[] request) throws Exception {
        JCPLogger.subTrace("Calling a TSA service: " + tsaUrl);
        URL url = new URL(tsaUrl);
        URLConnection urlConn = url.openConnection();

        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestProperty("Content-Type", "application/timestamp-query");
        urlConn.setRequestProperty("Content-Transfer-Encoding", "binary");

        // Authentication is added only for a non-null, non-empty user name; the header value is
        // "Basic " followed by the Encoder output for user:password.
        if (userName != null) {
            if (!userName.equals("")) {
                JCPLogger.subTrace("TSA user authentication: " + userName);
                String userPassword = userName + ":" + password;
                Encoder encoder = new Encoder();
                String encoding = encoder.encode(userPassword.getBytes());
                urlConn.setRequestProperty("Authorization", "Basic " + encoding);
            }
        }

        // The body is written and the stream closed before getInputStream, which completes the
        // exchange; for an HTTP URL it throws an IOException on an error status.
        OutputStream out = urlConn.getOutputStream();
        out.write(request);
        out.close();

        InputStream in = urlConn.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Reads 1024-byte chunks until read returns -1, buffering the whole body in memory.
        int counter = 0;
        byte[] buffer = new byte[1024];
        while ((counter = in.read(buffer, 0, buffer.length)) >= 0)
            baos.write(buffer, 0, counter);

        byte[] response = baos.toByteArray();

        String contentEncoding = urlConn.getContentEncoding();
        // new String uses the platform charset, which is enough for base64 text.
        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("base64")) {
            Decoder decoder = new Decoder();
            response = decoder.decodeBuffer(new String(response));
        }

        return response;
    }

}
