/*
 * End-to-end tests that run BrareTec.main with six or ten positional arguments and check its
 * output files with iText and Bouncy Castle. One PKCS12 key store supplies the signing key; the
 * JDK keytool makes it once, in a temporary folder that every test shares. Type 2 gives a detached
 * CMS signature file, and type 1 gives a signed PDF with a visible seal and a timestamp from a
 * local TsaStub server. Further tests cover the usage text, an unknown type and a wrong password.
 */
package com.braretec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.imageio.ImageIO;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrareTecTest {
    @TempDir
    static Path dir;
    static Path pfx;

    // Certificado de teste feito uma vez pelo keytool do JDK, como no README
    @BeforeAll
    static void createCertificate() throws Exception {
        pfx = dir.resolve("certificado.pfx");
        // Runs the keytool of the running JDK with alias teste and password senha123, which the
        // tests below rely on; inheritIO sends its messages to the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "teste",
                "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", pfx.toString(),
                "-storepass", "senha123", "-dname", "CN=Teste").inheritIO().start();
        // A non-zero exit code means no key store was written, and every test would then fail
        // later with a less clear error.
        assertEquals(0, keytool.waitFor());
    }

    /**
     * Runs BrareTec.main while capturing System.out as UTF-8, so accented messages such as Tipo
     * não encontrado compare correctly. The finally block restores the original stream even when
     * main throws.
     */
    private static String output(String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            BrareTec.main(args);
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void cadesWritesDetachedSignatureThatVerifies() throws Exception {
        Path doc = Files.writeString(dir.resolve("doc.txt"), "Conteúdo a assinar");
        Path p7s = dir.resolve("doc.p7s");
        // The arguments are input, output, key store, password, seal image and type; here the seal
        // is only a bare relative name.
        BrareTec.main(new String[] {doc.toString(), p7s.toString(), pfx.toString(), "senha123", "selo.png", "2"});

        // A detached signature carries no content, so the original bytes are supplied to rebuild
        // the signed data before checking it.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(doc)), Files.readAllBytes(p7s));
        assertTrue(signed.isDetachedSignature());
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // The signer certificate is found among the embedded certificates by the signer
        // identifier, and then verifies the signature bytes.
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(pfx)) {
            ks.load(in, "senha123".toCharArray());
        }
        // Proves that the embedded certificate is the one from the key store and not some other.
        assertArrayEquals(ks.getCertificate("teste").getEncoded(), cert.getEncoded());
    }

    @Test
    void fewArgumentsPrintUsageAndUnknownTypeIsReported() {
        // Five arguments are one too few and give the usage text, while six arguments with an
        // unrecognised type give the not-found message.
        assertTrue(output("a", "b", "c", "d", "e").startsWith("Uso: java -jar BrareTec.jar"));
        assertTrue(output("a", "b", "c", "d", "e", "3").contains("Tipo não encontrado"));
    }

    @Test
    void wrongPasswordWritesNoFile() throws Exception {
        // Both types are tried, with an existing file, here the key store, as input. The check is
        // only that no output file appears for either type.
        for (String type : new String[] {"1", "2"}) {
            Path out = dir.resolve("saida" + type);
            BrareTec.main(new String[] {pfx.toString(), out.toString(), pfx.toString(), "errada", "selo.png", type});
            assertFalse(Files.exists(out));
        }
    }

    @Test
    void padesSignsWithSealAndTimestamp() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed so the stub
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // TsaStub is in the default package, so it is loaded by name through reflection. Its main
        // returns once the HTTP server has started, and the server keeps running for the rest of
        // the test.
        Class.forName("TsaStub").getMethod("main", String[].class).invoke(null, (Object) new String[] {String.valueOf(port)});
        // Points at the /tsr context that the stub serves, on the chosen port.
        System.setProperty("tsa.url", "http://127.0.0.1:" + port + "/tsr");

        Path pdf = dir.resolve("doc.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf.toFile()));
        document.open();
        document.add(new Paragraph("Documento de teste"));
        document.close();
        Path seal = dir.resolve("selo.png");
        // A 20 by 20 all-black PNG is enough as a seal image.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", seal.toFile());
        Path signedPdf = dir.resolve("doc_assinado.pdf");
        // The four trailing numbers are left, bottom, width and height of the signature box on
        // page 1, as the check below confirms.
        BrareTec.main(new String[] {pdf.toString(), signedPdf.toString(), pfx.toString(), "senha123", seal.toString(), "1", "400", "100", "120", "60"});

        PdfReader reader = new PdfReader(signedPdf.toString());
        AcroFields fields = reader.getAcroFields();
        String name = fields.getSignatureNames().get(0);
        PdfPKCS7 pkcs7 = fields.verifySignature(name);
        assertTrue(pkcs7.verify());
        // Fails if anything was appended after the signed revision.
        assertTrue(fields.signatureCoversWholeDocument(name));
        assertEquals(PdfName.ETSI_CADES_DETACHED, fields.getSignatureDictionary(name).getAsName(PdfName.SUBFILTER));
        // Checks that the message imprint of the timestamp token matches the signature value it
        // stamps.
        assertTrue(pkcs7.verifyTimestampImprint());
        AcroFields.FieldPosition position = fields.getFieldPositions(name).get(0);
        Rectangle r = position.position;
        // Compares page, left, bottom, width and height in one assertion against the arguments
        // given to main.
        assertArrayEquals(new float[] {1, 400, 100, 120, 60}, new float[] {position.page, r.getLeft(), r.getBottom(), r.getWidth(), r.getHeight()});
        reader.close();
    }
}
