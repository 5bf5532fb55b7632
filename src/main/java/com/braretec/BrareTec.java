package com.braretec;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Command-line signer with two modes chosen by the sixth argument: 1 writes a signed copy of a PDF
 * (PAdES), and 2 writes a separate CMS signature file for any input file (CAdES).
 */
public class BrareTec {
    public static void main(String[] args) {
        // The first six arguments are required; the four rectangle values are optional and
        // positional, so giving a width also requires giving x and y.
        if (args.length < 6) {
            System.out.println("Uso: java -jar BrareTec.jar <pdfPath> <signedPdfPath> <pfxPath> <pfxPassword> <sealPath> <typeSign> [x] [y] [width] [height]");
            System.out.println("Exemplo: java -jar BrareTec.jar documento.pdf documento_assinado.pdf certificado.pfx senha123 selo.png 1 900 200 100 100");
            System.out.println("Exemplo: java -jar BrareTec.jar documento.txt assinatura.p7s certificado.pfx senha123 selo.png 2 900 200 100 100");
            System.out.println("<typeSign> Tipo: 1 - PAdES (PDF Advanced Electronic Signature); 2 - CAdES (CMS Advanced Electronic Signature)");
            return;
        }

        String pdfPath = args[0];
        String signedPdfPath = args[1];
        String pfxPath = args[2];
        String pfxPassword = args[3];
        String sealPath = args[4];
        // Parsed as a float, so "1" and "1.0" select the same mode; non-numeric text throws before
        // any branch runs.
        Float typeSign = Float.parseFloat(args[5]);
       
        if (typeSign == 1) {
        	
	        // Defaults are in PDF user units from the page's lower-left corner, e.g. 900,200 plus
	        // 100x100 gives the corners (900,200) and (1000,300) on page 1.
	        Float x = args.length > 6 ? Float.parseFloat(args[6]) : 900;
	        Float y = args.length > 7 ? Float.parseFloat(args[7]) : 200;
	        Float width = args.length > 8 ? Float.parseFloat(args[8]) : 100;
	        Float height = args.length > 9 ? Float.parseFloat(args[9]) : 100;
        
	        try {
	            // Garante que o provedor BouncyCastle seja usado
	            Security.addProvider(new BouncyCastleProvider());
	
	            // Carregar o certificado PFX (PKCS12)
	            KeyStore ks = KeyStore.getInstance("PKCS12");
	            ks.load(new FileInputStream(pfxPath), pfxPassword.toCharArray());
	            // Only the first alias is used, so the key and chain must sit under it, and the
	            // key must share the store password; an empty store throws here.
	            String alias = ks.aliases().nextElement();
	            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, pfxPassword.toCharArray());
	            Certificate[] chain = ks.getCertificateChain(alias);
	
	            // Preparar a leitura do PDF original
	            PdfReader reader = new PdfReader(pdfPath);
	            FileOutputStream os = new FileOutputStream(signedPdfPath);
	
	            // Criar o PdfStamper para a assinatura
	            PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
	            // The appearance becomes the visible "Signature" field; signDetached reserves
	            // 16384 bytes for the signature and timestamp token, and the TSA comes from the
	            // tsa.url system property.
	            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
	
	           
	                   
	            appearance.setReason("Assinatura digital PAdES");
	            appearance.setLocation("Localização");
	
	            // Configuração da Aparência Visual (PAdES)
	            Image sealImage = Image.getInstance(sealPath);
	            appearance.setSignatureGraphic(sealImage);
	            // GRAPHIC mode draws only the seal image; reason and location are still stored in
	            // the signature dictionary.
	            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
	            // O retângulo recebe os cantos inferior esquerdo e superior direito
	            appearance.setVisibleSignature(new Rectangle(x, y, x + width, y + height), 1, "Signature");
	
	
		            // Preparar a assinatura
		            ExternalSignature pks = new PrivateKeySignature(privateKey, "SHA-256", "BC");
		
		            // Usar BouncyCastleDigest para o cálculo do resumo
		            ExternalDigest digest = new BouncyCastleDigest();
		            
		            // Configuração de Carimbo de Data/Hora (PAdES)
		            TSAClient tsaClient = new TSAClientBouncyCastle(System.getProperty("tsa.url", "https://freetsa.org/tsr"));		
		            
		            // Realiza a assinatura final
		            MakeSignature.signDetached(appearance, digest, pks, chain, null, null, tsaClient, 16384, MakeSignature.CryptoStandard.CADES);
		            
		            System.out.println("Documento assinado com selo e carimbo de data e hora com sucesso: " + signedPdfPath);

	        } catch (IOException | GeneralSecurityException | DocumentException e) {
	            // Failures are only printed, and main then returns normally.
	            e.printStackTrace();
	        }
        } else if (typeSign == 2) {
            try {
                // 1. Registra o Bouncy Castle se ainda não estiver registrado
                Security.addProvider(new BouncyCastleProvider());

                // 2. Carrega o Keystore (PFX)
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new FileInputStream(pfxPath), pfxPassword.toCharArray());
                String alias = ks.aliases().nextElement();
                PrivateKey privateKey = (PrivateKey) ks.getKey(alias, pfxPassword.toCharArray());
                // Only the signer's own certificate is taken here, not the chain.
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

                // 3. Lê o conteúdo do arquivo de bytes para assinar (pode ser um PDF, texto ou qualquer arquivo)
                byte[] fileContent = readFileContent(pdfPath);

                // 4. Gera a assinatura destacada no formato CMS (PKCS#7)
                byte[] signature = generateCMSDetachedSignature(fileContent, privateKey, cert);

                // 5. Salva o arquivo de assinatura (.p7s)
                try (FileOutputStream fos = new FileOutputStream(signedPdfPath)) {
                    fos.write(signature);
                }

                System.out.println("Assinatura destacada (.p7s) gerada com sucesso: " + signedPdfPath);
            } catch (IOException | GeneralSecurityException | OperatorCreationException | CMSException e) {
                e.printStackTrace();
            }
        } else {
            // Any value other than 1 or 2 ends here without reading any file.
            System.out.println("Tipo não encontrado: " + typeSign);
        }
        
    }

    // Método auxiliar para ler o arquivo (PDF ou TXT) como bytes
    private static byte[] readFileContent(String filePath) throws IOException {
        try (FileInputStream fis = new FileInputStream(filePath);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Reads the whole file into memory; an empty file yields an empty array.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            return bos.toByteArray();
        }
    }

    // Método que cria a estrutura CMS (PKCS#7) Destacada
    private static byte[] generateCMSDetachedSignature(byte[] content, PrivateKey privateKey, X509Certificate cert)
            throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

        // Cria o assinante (SHA256 com RSA)
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);

        // Adiciona as informações do signatário
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));

        // Adiciona o certificado à coleção da assinatura
        X509CertificateHolder certHolder = new X509CertificateHolder(cert.getEncoded());
        // Embedding the certificate lets a verifier check the signature without receiving the
        // certificate separately.
        generator.addCertificate(certHolder);

        // O 'false' no segundo parâmetro indica que o conteúdo NÃO deve ser empacotado na assinatura.
        CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(content), false);

        // Retorna o arquivo CMS em bytes (formato final equivalente ao .p7s)
        return signedData.getEncoded();
    }
}
