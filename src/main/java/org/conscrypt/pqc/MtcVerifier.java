/*
 * Verifies a Merkle Tree Certificate leaf against one trust anchor by decoding the proof carried
 * in the X.509 signature field and recomputing the leaf's Merkle hash. The serial number is split
 * into a 16-bit log number and a 48-bit index; the index must fall inside the subtree [start, end)
 * named by the proof. The leaf is re-encoded into an entry, hashed, folded up through the
 * inclusion proof to a subtree root, and that root must carry the CA's signature. Checks on the CA
 * certificate and the leaf validity window run only after the proof verifies.
 */
package org.conscrypt.pqc;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Objects;

import org.conscrypt.util.DerUtils;
import org.conscrypt.util.SerializationException;

/** Stateless verifier for MTC certificates. */
public final class MtcVerifier {
    /**
     * The OID required in TBSCertificate.signature, compared as a dotted string.
     */
    private static final String OID_MTC_ALGORITHM = "1.3.6.1.5.5.7.6.67";

    private MtcVerifier() {}

    /**
     * Verifies an MTC leaf certificate under {@code trustAnchor}.
     *
     * <p>The verifier uses the anchor certificate's public key, the anchor's validity and its
     * BasicConstraints/keyUsage markers. The CA signing algorithm is resolved from the anchor.
     *
     * @throws CertificateException unless the leaf is well-formed, the issuer matches the trust
     *     anchor, the MTC proof binds to a CA-signed subtree, and the certificate is currently
     *     within its notBefore..notAfter window.
     */
    public static void verifyMTC(X509Certificate leaf, TrustAnchor trustAnchor)
            throws CertificateException {
        if (leaf == null) {
            throw new CertificateException("MTC leaf certificate is null");
        }
        if (!MtcUtils.hasMtcSignatureAlgorithm(leaf)) {
            throw new CertificateException(
                    "Unacceptable signature algorithm for MTC: " + leaf.getSigAlgOID());
        }

        // The signature bytes hold the proof: uint16-length extensions, uint48 start, uint48 end,
        // uint16-length inclusion proof, uint24-length signatures, with nothing after them.
        byte[] sigs = leaf.getSignature();
        if (sigs == null) {
            throw new CertificateException("Missing MTC proof");
        }

        // ByteBuffer defaults to big-endian, so the multi-byte lengths and positions are read in
        // network order.
        ByteBuffer sigBuf = ByteBuffer.wrap(sigs);
        int extLen = MtcUtils.readUint16(sigBuf);
        byte[] extensions = MtcUtils.readBytes(sigBuf, extLen);
        MtcUtils.validateExtensions(extensions);

        long start = MtcUtils.readUint48(sigBuf);
        long end = MtcUtils.readUint48(sigBuf);
        int proofLen = MtcUtils.readUint16(sigBuf);
        byte[] inclusionProof = MtcUtils.readBytes(sigBuf, proofLen);

        int signaturesLen = MtcUtils.readUint24(sigBuf);
        byte[] signatures = MtcUtils.readBytes(sigBuf, signaturesLen);

        if (sigBuf.hasRemaining()) {
            throw new CertificateException("Trailing data in MTC proof");
        }

        BigInteger serial = leaf.getSerialNumber();
        // A positive serial of at most 64 bits can be split without loss into the log number (top
        // 16 bits) and the index (low 48 bits).
        if (serial == null || serial.signum() <= 0 || serial.bitLength() > 64) {
            throw new CertificateException("Invalid or missing serial number in MTC certificate");
        }
        if (trustAnchor == null || trustAnchor.getTrustedCert() == null) {
            throw new CertificateException(
                    "No issuing CA trust anchor found for MTC certificate: "
                            + leaf.getIssuerX500Principal());
        }

        // Reject serials outside the CA's range before the structural proof checks.
        MtcUtils.validateSerialInCaRange(trustAnchor, serial);

        // The interval is validated before extractIndex so the index is compared against an
        // interval already known to be well-formed.
        int logNumber = extractLogNumber(serial);
        validateSubtreeInterval(start, end, proofLen);
        long index = extractIndex(serial, start, end);

        // Both principals are non-null here, so the comparison fails only on a real name mismatch.
        if (!Objects.equals(
                leaf.getIssuerX500Principal(),
                trustAnchor.getTrustedCert().getSubjectX500Principal())) {
            throw new CertificateException(
                    "MTC leaf issuer does not match CA trust anchor subject");
        }

        // The CA id and log id from here feed both the signature lookup and the signed data, so a
        // proof made for another log does not verify.
        byte[] caId = MtcUtils.extractCaId(trustAnchor);
        byte[] logId = MtcUtils.getLogId(caId, logNumber);
        byte[] tbsCertEntryData = constructTbsCertEntryData(leaf);
        byte[] entry = constructMerkleTreeCertEntry(extensions, tbsCertEntryData);
        byte[] entryHash = computeLeafHash(entry);
        byte[] expectedSubtreeHash =
                evaluateInclusionProof(inclusionProof, index, start, end, entryHash);

        verifyMtcCaSignedSubtreeRoot(
                signatures, trustAnchor, caId, logId, start, end, expectedSubtreeHash);

        X509Certificate caCert = trustAnchor.getTrustedCert();
        caCert.checkValidity();
        // getBasicConstraints returns -1 when the certificate is not a CA.
        if (caCert.getBasicConstraints() == -1) {
            throw new CertificateException("MTC CA certificate missing BasicConstraints cA=TRUE");
        }
        boolean[] keyUsage = caCert.getKeyUsage();
        // A null keyUsage means the extension is absent and is accepted; when it is present, bit 5
        // (keyCertSign) must be set.
        if (keyUsage != null && (keyUsage.length <= 5 || !keyUsage[5])) {
            throw new CertificateException("MTC CA certificate missing keyCertSign KeyUsage");
        }

        // Leaf validity is checked last, after the structural, trust-binding and CA-signature checks
        leaf.checkValidity();
    }

    private static void validateSubtreeInterval(long start, long end, int proofLen)
            throws CertificateException {
        if (start >= end) {
            throw new CertificateException("Invalid MTC proof subtree interval: start >= end");
        }
        if (!MtcUtils.isValidSubtree(start, end)) {
            throw new CertificateException(
                    "Invalid MTC proof subtree interval [" + start + ", " + end + ")");
        }
        // Each proof node is a 32-byte SHA-256 hash, so the length must be a whole number of
        // nodes.
        if (proofLen < 0 || proofLen % 32 != 0) {
            throw new CertificateException("Invalid MTC inclusion proof length: " + proofLen);
        }
    }

    private static int extractLogNumber(BigInteger serial) throws CertificateException {
        // The unsigned shift keeps the top 16 bits even when bit 63 is set and longValue is
        // negative. Example: serial 0x0002_0000_0000_0007 gives log number 2.
        int logNumber = (int) (serial.longValue() >>> 48);
        if (logNumber == 0) {
            throw new CertificateException("Invalid log_number 0 in MTC serial number");
        }
        return logNumber;
    }

    private static long extractIndex(BigInteger serial, long start, long end)
            throws CertificateException {
        // Keeps the low 48 bits. For the serial 0x0002_0000_0000_0007 the index is 7, which is
        // then required to lie in [start, end).
        long index = serial.longValue() & 0xffffffffffffL;
        if (index < start || index >= end) {
            throw new CertificateException(
                    "Certificate index "
                            + index
                            + " is outside MTC proof subtree range ["
                            + start
                            + ", "
                            + end
                            + ")");
        }
        return index;
    }

    /** Constructs a MerkleTreeCertEntry per on-wire layout specified in MTC specification. */
    private static byte[] constructMerkleTreeCertEntry(byte[] extensions, byte[] tbsCertEntryData)
            throws CertificateException {
        // Layout: a uint16 extensions length, the extensions, a two-byte field set to 1, then the
        // TBSCertEntry bytes with no length prefix. Example: no extensions and a 300-byte
        // TBSCertEntry give 304 bytes.
        int totalLen = extensions.length + 2 + 2 + tbsCertEntryData.length;
        if (totalLen > 0xFFFF) {
            throw new CertificateException("MTCLogEntry exceeds maximum size of 65535 bytes");
        }
        ByteBuffer buffer = ByteBuffer.allocate(totalLen);
        buffer.putShort((short) extensions.length);
        buffer.put(extensions);
        buffer.putShort((short) 1);
        buffer.put(tbsCertEntryData);
        // The buffer is allocated to exactly totalLen and filled completely, so the whole backing
        // array is the entry.
        return buffer.array();
    }

    /** Constructs a TBSCertEntry (MTC-modified TBSCertificate) adhering to MTC spec. */
    private static byte[] constructTbsCertEntryData(X509Certificate leaf)
            throws CertificateException {
        try {
            ByteBuffer tbsBytes = ByteBuffer.wrap(leaf.getTBSCertificate());
            ByteBuffer tbsBuf = DerUtils.readSequence(tbsBytes);
            // The TBSCertificate must be a single SEQUENCE; bytes after it are rejected rather
            // than ignored.
            if (tbsBytes.hasRemaining()) {
                throw new CertificateException("Trailing data outside TBSCertificate SEQUENCE");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // version (explicit context tag [0]), if present
            byte[] version = DerUtils.readOptionalElement(tbsBuf, 0xA0);
            if (version != null) {
                out.write(version, 0, version.length);
            }
            // serialNumber
            DerUtils.readBigInteger(tbsBuf);

            // signature AlgorithmIdentifier
            ByteBuffer sigAlgBuf = DerUtils.readSequence(tbsBuf);
            String innerSigAlgOid = DerUtils.readOid(sigAlgBuf);
            // The AlgorithmIdentifier must be exactly the MTC OID with no parameters. It is
            // checked but not copied to the output, and neither is the serial number read just
            // before it.
            if (!OID_MTC_ALGORITHM.equals(innerSigAlgOid) || sigAlgBuf.hasRemaining()) {
                throw new CertificateException(
                        "Invalid TBSCertificate.signature AlgorithmIdentifier");
            }

            // issuer, validity and subject
            byte[] issuer = DerUtils.readSequenceElement(tbsBuf);
            // Fields are written one after another with no enclosing SEQUENCE header, so the
            // result is the field list itself.
            out.write(issuer, 0, issuer.length);
            byte[] validity = DerUtils.readSequenceElement(tbsBuf);
            out.write(validity, 0, validity.length);
            byte[] subject = DerUtils.readSequenceElement(tbsBuf);
            out.write(subject, 0, subject.length);
            // subjectPublicKeyInfo: keep its AlgorithmIdentifier, then an OCTET STRING holding the
            // SHA-256 hash of the full SPKI element

            byte[] spki = DerUtils.readSequenceElement(tbsBuf);
            // readSequenceElement returns the whole encoded element, including its tag and length,
            // so the SPKI bytes can be parsed again here and hashed intact.
            ByteBuffer spkiBuf = ByteBuffer.wrap(spki);
            ByteBuffer spkiSeq = DerUtils.readSequence(spkiBuf);
            byte[] spkiAlg = DerUtils.readSequenceElement(spkiSeq);
            out.write(spkiAlg, 0, spkiAlg.length);
            byte[] hash = MtcUtils.sha256(spki);
            // Tag 4 is OCTET STRING, and a 32-byte length fits the single short-form DER length
            // byte.
            out.write(4);
            out.write(hash.length);
            out.write(hash, 0, hash.length);
            // preserve the remaining fields byte-for-byte
            byte[] remaining = new byte[tbsBuf.remaining()];
            tbsBuf.get(remaining);
            out.write(remaining, 0, remaining.length);
            return out.toByteArray();
        } catch (SerializationException e) {
            throw new CertificateException("Failed to parse TBSCertificate DER", e);
        }
    }

    /**
     * The 0x00 prefix marks a leaf hash and keeps it distinct from interior nodes, which use 0x01.
     */
    private static byte[] computeLeafHash(byte[] entry) throws CertificateException {
        MessageDigest md = MtcUtils.getSha256Digest();
        md.update((byte) 0);
        return md.digest(entry);
    }

    /** Recomputes the subtree root hash from the leaf hash and an inclusion proof. */
    private static byte[] evaluateInclusionProof(
            byte[] inclusionProof, long index, long start, long end, byte[] leafHash)
            throws CertificateException {
        // fn is the leaf's position within the subtree and sn is the last position. Each step
        // halves both until sn reaches 0 at the subtree root.
        long fn = index - start;
        long sn = end - start - 1;
        byte[] currentHash = leafHash;
        ByteBuffer proofBuffer = ByteBuffer.wrap(inclusionProof);
        while (proofBuffer.hasRemaining()) {
            // sn already at 0 means the root is reached, so any further node is surplus.
            if (sn == 0) {
                throw new CertificateException("Inclusion proof contains too many nodes");
            }
            if (proofBuffer.remaining() < 32) {
                throw new CertificateException("Invalid inclusion proof node length");
            }
            byte[] p = new byte[32];
            proofBuffer.get(p);
            MessageDigest nodeDigest = MtcUtils.getSha256Digest();
            nodeDigest.update((byte) 1);
            // The current node is a right child, or the rightmost node with no right sibling, so
            // the proof node goes on the left. Example: fn=2, sn=2 gives H(1||p||leaf), then the
            // inner loop and the step below bring both values to 0.
            if ((fn & 1) != 0 || fn == sn) {
                nodeDigest.update(p);
                nodeDigest.update(currentHash);
                currentHash = nodeDigest.digest();
                // This ends because fn equals sn and is non-zero here: fn odd skips it, and sn==0
                // was rejected above.
                while ((fn & 1) == 0) {
                    fn >>>= 1;
                    sn >>>= 1;
                }
            } else {
                // The current node is a left child. Example: index 10 in [8,12) gives fn=2 and
                // sn=3, hashes H(1||leaf||p1), and moves to fn=1, sn=1. The next node then goes on
                // the left, ending at 0 and 0.
                nodeDigest.update(currentHash);
                nodeDigest.update(p);
                currentHash = nodeDigest.digest();
            }
            fn >>>= 1;
            sn >>>= 1;
        }
        // Too few nodes leave sn above 0, so the computed hash is not the subtree root.
        if (sn != 0) {
            throw new CertificateException("Inclusion proof incomplete: remaining sn=" + sn);
        }
        return currentHash;
    }

    /**
     * Finds the issuing CA's signature in {@code signatures} and verifies it over the subtree
     * [start, end) with the root calculated from the inclusion proof, using the trust anchor
     * certificate's public key.
     */
    private static void verifyMtcCaSignedSubtreeRoot(
            byte[] signatures,
            TrustAnchor trustAnchor,
            byte[] caId,
            byte[] logId,
            long start,
            long end,
            byte[] expectedSubtreeHash)
            throws CertificateException {
        if (signatures == null || signatures.length == 0) {
            throw new CertificateException("MTC proof contains no signatures");
        }
        PublicKey caPublicKey = trustAnchor.getTrustedCert().getPublicKey();
        if (caPublicKey == null) {
            throw new CertificateException("No public key found for MTC trust anchor");
        }
        // Only the signature tagged with this CA's id is used; other signatures in the list are
        // ignored.
        byte[] caSignature = MtcUtils.findCaSignature(signatures, caId);
        if (caSignature == null) {
            throw new CertificateException("No signature from issuing CA found in MTC proof");
        }

        // The algorithm comes from the anchor, never from the proof, so the leaf cannot choose how
        // the root is checked.
        String sigAlg = MtcUtils.extractCaSigAlg(trustAnchor);
        MtcUtils.verifySignedSubtreeRoot(
                caPublicKey, sigAlg, caId, logId, start, end, expectedSubtreeHash, caSignature);
    }
}
