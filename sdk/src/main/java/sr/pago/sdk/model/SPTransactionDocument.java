/*
 * Plain holder for one transaction document: a type code, a description and a base64 image, all
 * filled through setters.
 */
package sr.pago.sdk.model;

/**
 * A document of a transaction (a voucher, the signature), its image in base64.
 */
public class SPTransactionDocument {
    private int type;
    private String documentDescription;
    private String image;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDocumentDescription(String documentDescription) {
        this.documentDescription = documentDescription;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public String toString() {
        // The image is left out; for example, type 2 with description "Voucher" reads "2:Voucher".
        return type + ":" + documentDescription;
    }
}
